/*
 * Runs the solc compiler as a child process with one "--option" flag and, when a file name is
 * given, that file. It returns a Pair whose key is a Boolean success flag and whose value is the
 * captured text. The executable defaults to "solc" and can be replaced through
 * setSolcInvokeCommand before runCommand is called. Output lines are joined with no separator.
 */
package com.teldedex.desktop.artifacts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javafx.util.Pair;

public class SolidityCommand {

    private String solcInvokeCommand;

    public SolidityCommand() {
        solcInvokeCommand = "solc";
    }

    public void setSolcInvokeCommand(String command) {
        solcInvokeCommand = command;
    }

    public Pair runCommand(String fileName, String command) {
        String s = null;
        String printConsole = "";
        Boolean isSuccess = false;

        try {
            // run the solc compiler with the given option on the file
            // Each part is one argument, so a space in the solc or file path does not split it; the
            // version check passes no file.
            Process p = Runtime.getRuntime().exec(fileName.isEmpty()
                    ? new String[] {solcInvokeCommand, "--" + command}
                    : new String[] {solcInvokeCommand, "--" + command, fileName});

            try (OutputStream stdOutput = p.getOutputStream();
                 BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
                 BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {

                // Success means only that stdout produced at least one line. Any output counts,
                // even a warning. This check consumes that first line.
                if (stdInput.readLine() != null) {
                    isSuccess = true;
                }
                while ((s = stdInput.readLine()) != null) {
                    printConsole = printConsole.concat(s);
                }

                // stderr is read only after stdout has reached end of stream.
                while ((s = stdError.readLine()) != null) {
                    printConsole = printConsole.concat(s);
                }

                p.waitFor();
            }

        } catch (IOException e) {
            // If the process cannot be started or read, its message becomes the output. The flag
            // stays false unless stdout had already produced a line.
            printConsole = e.getMessage();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers. Whatever output was gathered is still
            // returned.
            Thread.currentThread().interrupt();
        }
        // The Pair is raw, so callers must cast the Boolean key and the String value.
        return new Pair(isSuccess, printConsole);
    }
}
