package com.teldedex.desktop.artifacts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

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
            Process p = Runtime.getRuntime().exec(solcInvokeCommand + " --" + command + ' ' + fileName);

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

            // Success means only that stdout produced at least one line. That first line is
            // consumed here and is not part of the returned text.
            if (stdInput.readLine() != null) {
                isSuccess = true;
            }
            // Lines are joined with no separator, all of stdout first and then all of stderr.
            while ((s = stdInput.readLine()) != null) {
                printConsole = printConsole.concat(s);
            }

            while ((s = stdError.readLine()) != null) {
                printConsole = printConsole.concat(s);
            }

        } catch (IOException e) {
            printConsole = e.getMessage();
        }
        // The pair is (Boolean success, String output). On IOException it is false plus the
        // exception message.
        return new Pair(isSuccess, printConsole);
    }
}
