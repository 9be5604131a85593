/*
 * Contract for running a shell-style command from string arguments, returning one of the three
 * result codes.
 */
package calnera.instances;

public interface Executable
{
    final public static int RESULT_SUCCESS = 0;
    final public static int RESULT_FAIL = 1;
    final public static int RESULT_DISABLED = 2;

    public int shellExec(String[] l_args);
}
