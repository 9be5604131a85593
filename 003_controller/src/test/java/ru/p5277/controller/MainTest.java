/*
 * Starts Main in a separate JVM for each call and checks its exit codes and output. run() reuses
 * this JVM's java binary and class path. It points user.home and the working directory at a
 * @TempDir and merges stderr into stdout, so the output can be read after exit.
 */
package ru.p5277.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The command line as its users run it: java ... Main [options] in a working directory with cip/
public class MainTest
{
    @TempDir
    Path work_dir;

    private Process run(String... l_args) throws Exception
    {
        // Five fixed entries come before the caller's arguments.
        String[] command = new String[l_args.length + 5];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-Duser.home=" + work_dir;
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = Main.class.getName();
        System.arraycopy(l_args, 0, command, 5, l_args.length);
        Process result = new ProcessBuilder(command).directory(work_dir.toFile()).redirectErrorStream(true).start();
        // Waits for exit so that exitValue can be read directly.
        result.waitFor();
        return result;
    }

    @Test
    public void help_and_shell_exec_of_a_library() throws Exception
    {
        Process help = run("-h");
        // -h exits with 1 and prints the usage line.
        assertEquals(1, help.exitValue());
        assertTrue(new String(help.getInputStream().readAllBytes()).contains("Usage: java -jar c5277.jar"));

        // -e takes hex ids: x000a is the library of type 0x000a, found in cip/devices/ and run with the other arguments
        File dir = work_dir.resolve("cip").resolve("devices").toFile();
        dir.mkdirs();
        // The entry path root/ matches the class's package, root.
        try(JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "x0001x000a_exec.jar")))) {
            jar.putNextEntry(new JarEntry("root/x0001x000a_exec.class"));
            // The class bytes are copied from the compiled test classes.
            jar.write(Files.readAllBytes(Path.of(getClass().getResource("/root/x0001x000a_exec.class").toURI())));
        }
        // The library's shellExec returns 7, which becomes the process exit code.
        assertEquals(7, run("-e", "x0001x000a", "7").exitValue());
    }
}
