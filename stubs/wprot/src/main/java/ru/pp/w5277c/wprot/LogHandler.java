// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot;

// Where the library reports its events
public interface LogHandler
{
  void info(Object l_obj);
  void error(Object l_obj);
  void panic(Object l_obj);
}
