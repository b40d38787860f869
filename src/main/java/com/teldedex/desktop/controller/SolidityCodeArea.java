package com.teldedex.desktop.controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;

/**
 * Editor of one Solidity file in the IDE, with keyword highlighting.
 */
public class SolidityCodeArea {
    private static final Logger logger = LogManager.getLogger(SolidityCodeArea.class);
    private static final Pattern KEYWORDS = Pattern.compile("\\b(pragma|solidity|contract|function|returns|return|"
            + "public|private|internal|external|view|pure|payable|memory|storage|mapping|address|uint256|uint|"
            + "bool|string|bytes32|event|emit|modifier|require|if|else|for|while|constructor|import)\\b");

    public Node load(File file, boolean isNewFile) {
        CodeArea codeArea = new CodeArea();
        codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
        codeArea.textProperty().addListener((obs, oldText, newText) -> codeArea.setStyleSpans(0, highlight(newText)));
        if (!isNewFile) {
            try {
                codeArea.replaceText(new String(Files.readAllBytes(file.toPath())));
            } catch (IOException e) {
                logger.error("Could not read " + file + ": " + e.getMessage());
            }
        }
        return new VirtualizedScrollPane<>(codeArea);
    }

    private static StyleSpans<java.util.Collection<String>> highlight(String text) {
        Matcher matcher = KEYWORDS.matcher(text);
        StyleSpansBuilder<java.util.Collection<String>> spans = new StyleSpansBuilder<>();
        int last = 0;
        while (matcher.find()) {
            spans.add(java.util.Collections.emptyList(), matcher.start() - last);
            spans.add(java.util.Collections.singleton("keyword"), matcher.end() - matcher.start());
            last = matcher.end();
        }
        spans.add(java.util.Collections.emptyList(), text.length() - last);
        return spans.create();
    }
}
