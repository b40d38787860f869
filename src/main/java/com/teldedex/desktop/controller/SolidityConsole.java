/*
 * Appends compiler output to a TextFlow as coloured Text nodes, green for success and red for
 * failure, with divider lines between runs and a clear that empties it.
 */
package com.teldedex.desktop.controller;

import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class SolidityConsole {
    private final TextFlow textFlowSolidityConsole;

    public SolidityConsole(TextFlow textFlow){
        this.textFlowSolidityConsole = textFlow;
    }

    /**
     * isSuccess is unboxed, so a null flag throws NullPointerException; the text is added as
     * given, with no newline appended.
     */
    public void setCompileResultText(Boolean isSuccess, String result){
        Text printResult = new Text(result);
        if(isSuccess){
            printResult.setFill(Color.GREEN);
        }
        else{
            printResult.setFill(Color.RED);
        }
        textFlowSolidityConsole.getChildren().add(printResult);
    }

    public void addConsoleDivider() {
        Text printDivider = new Text("\n--------------------------------------------------------------\n");
        textFlowSolidityConsole.getChildren().add(printDivider);
    }

    public void clearSolidityConsole(){
        textFlowSolidityConsole.getChildren().clear();
    }
}
