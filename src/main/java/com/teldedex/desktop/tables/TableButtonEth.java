/*
 * A table cell holding a round icon button stacked over a hidden spinner, used to start a per-row
 * action on Ethereum accounts. forTableColumn gives a column a factory that creates one such cell
 * per table cell. On click the spinner replaces the button, and the supplied function receives the
 * row's EthAccountsTableElement. A PauseTransition then rechecks that element's balance every two
 * seconds, replaying itself until the balance text changes or the elapsed count reaches
 * Constants.ACC_REFRESH_TIMEOUT_S, when the button returns.
 */
package com.teldedex.desktop.tables;

import com.teldedex.desktop.utils.Constants;

import java.util.function.Function;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;
import javafx.util.Duration;

public class TableButtonEth<S> extends TableCell<S, StackPane> {

    private final Button actionButton;
    private final ProgressIndicator progressIndicator;
    private final StackPane stackPane = new StackPane();
    public TableButtonEth(String iconUrl, String desc, Function<S, S> function) {

        // Passing -1 gives an indeterminate spinner.
        progressIndicator = new ProgressIndicator(-1.0);
        actionButton = new Button();
        stackPane.getChildren().addAll(
                progressIndicator,
                actionButton
        );
        ImageView imageView = new ImageView(iconUrl);
        imageView.setFitHeight(20);
        imageView.setPreserveRatio(true);
        actionButton.setGraphic(imageView);
        actionButton.setStyle("-fx-background-radius:2em;");
        actionButton.setStyle("-fx-background-radius:2em; -fx-background-color:transparent");
        actionButton.setPadding(new Insets(5,5,5,5));

        Tooltip tooltip = new Tooltip(desc);
        actionButton.setTooltip(tooltip);
        actionButton.setFocusTraversable(false);
        progressIndicator.setPrefSize(15,15);
        progressIndicator.setStyle(" -fx-progress-color: #7ab4f5; -fx-padding: 0 0 0 10");
        actionButton.toFront();
        actionButton.setVisible(true);
        progressIndicator.setVisible(false);

        actionButton.setOnAction(e -> {

            progressIndicator.toFront();
            progressIndicator.setVisible(true);
            actionButton.setVisible(false);

            // Whatever the function returns is discarded. Because the old balance is taken after
            // this call, a balance set during the call counts as the baseline.
            function.apply(getCurrentItem());

            // The count lives in an array so the finish handler can change it. It begins at 2
            // since each check follows a two-second pause. With a timeout of 6, checks happen at
            // 2, 4 and 6 seconds, and the third always restores the button.
            final int[] timeElapsed = {2};
            // The cast requires rows of EthAccountsTableElement. Its setBalance writes the same
            // property getBalance reads, so calling setBalance on this row object ends the wait at
            // the next check.
            EthAccountsTableElement clickedItem = (EthAccountsTableElement) getCurrentItem();
            String oldBalance = clickedItem.getBalance();

            PauseTransition pause = new PauseTransition(Duration.seconds(2));
            pause.setOnFinished(event -> {
                // Reads the balance of the item that was clicked on every check.
                String newBalance = clickedItem.getBalance();
                if (!oldBalance.equals(newBalance) || timeElapsed[0] >= Constants.ACC_REFRESH_TIMEOUT_S) {  // stop once the balance changes or after about 60s
                    actionButton.toFront();
                    actionButton.setVisible(true);
                    progressIndicator.setVisible(false);
                } else {                    // continue check
                    timeElapsed[0] = timeElapsed[0] + 2;
                    pause.play();
                }
            });
            pause.play();
        });
    }

    public S getCurrentItem() {
        // Finds the row's item through this cell's index in the table's items.
        return (S) getTableView().getItems().get(getIndex());
    }

    public static <S> Callback<TableColumn<S, StackPane>, TableCell<S, StackPane>> forTableColumn(
            String iconUrl,
            String desc,
            Function<S,S> function) {
        return param -> new TableButtonEth<>(iconUrl, desc, function);
    }

    @Override
    public void updateItem(StackPane item, boolean empty) {
        super.updateItem(item, empty);

        // Empty cells drop the graphic, so rows without an account show no button.
        if (empty) {
            setGraphic(null);
        } else {
            setGraphic(stackPane);
        }
    }
}
