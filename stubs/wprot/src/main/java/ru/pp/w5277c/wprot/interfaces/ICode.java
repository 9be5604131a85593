// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot.interfaces;

// A key or a packet code: its numeric id on the wire
public interface ICode
{
  int get_id();
}
