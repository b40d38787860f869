/*
 * Builds an editor node for one file: a line-numbered code area, filled from disk unless the file
 * is new, wrapped in a virtualized scroll pane.
 */
package com.teldedex.desktop.controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.scene.Node;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

/**
 * Editor of one Solidity file in the IDE.
 */
public class SolidityCodeArea {
    private static final Logger logger = LogManager.getLogger(SolidityCodeArea.class);

    public Node load(File file, boolean isNewFile) {
        CodeArea codeArea = new CodeArea();
        codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
        if (!isNewFile) {
            try {
                // The bytes are decoded with the platform default charset; a read failure is only
                // logged, which leaves the editor empty.
                codeArea.replaceText(new String(Files.readAllBytes(file.toPath())));
            } catch (IOException e) {
                logger.error("Could not read " + file + ": " + e.getMessage());
            }
        }
        return new VirtualizedScrollPane<>(codeArea);
    }
}
