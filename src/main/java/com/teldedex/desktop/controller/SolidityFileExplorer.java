/*
 * Drives a two-column tree table of opened Solidity files: an expanded "Contracts" root with one
 * child per opened path, each carrying a compile checkbox. The tree is only one level deep.
 * Checking the root row pushes its new state to every child through a listener, while child
 * changes never update the root. findCheckedItems reads these flags to return the paths selected
 * for compiling.
 */
package com.teldedex.desktop.controller;

import com.teldedex.desktop.tables.FileExplorerIDETable;

import java.util.ArrayList;

import javafx.geometry.Pos;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.util.Callback;

public class SolidityFileExplorer {
    TreeItem rootItem;
    FileExplorerIDETable rootData;
    TreeTableView treeTableViewFileExplorer;
    TreeTableColumn treeTableColumnFiles;
    TreeTableColumn treeTableColumnCompileChkbox;

    public SolidityFileExplorer(TreeTableView tv, TreeTableColumn tc1, TreeTableColumn tc2){
        treeTableViewFileExplorer = tv;
        treeTableColumnFiles = tc1;
        treeTableColumnCompileChkbox = tc2;

        // Creating the rootTreeItem
        rootData = new FileExplorerIDETable("Contracts",false);
        rootItem = new TreeItem(rootData);
        rootItem.setExpanded(true);

        // Set up root item
        treeTableViewFileExplorer.setRoot(rootItem);

        // Add a listener to the root item for operation like check all/uncheck all.
        rootData.checkedProperty().addListener((obs, wasChecked, isChecked) -> {
            // A change listener, so it runs only when the root flag actually changes, copying the
            // new value to the children present at that moment; files opened later start
            // unchecked.
            for (Object child : rootItem.getChildren()) {
                TreeItem<FileExplorerIDETable> item = (TreeItem<FileExplorerIDETable>)child;
                item.getValue().setChecked((Boolean) isChecked);
            }
        });

        treeTableColumnFiles.setCellValueFactory(new TreeItemPropertyValueFactory<FileExplorerIDETable, String>("filePath"));
        // The checkbox cell is tied to the property returned here, which is how ticking a row, the
        // root included, reaches the item's flag and the root listener.
        treeTableColumnCompileChkbox.setCellValueFactory(
                e -> ((TreeTableColumn.CellDataFeatures<FileExplorerIDETable, Boolean>)e).getValue().getValue().checkedProperty());
        treeTableColumnCompileChkbox.setCellFactory(new Callback<TreeTableColumn<FileExplorerIDETable, Boolean>,
                                                    TreeTableCell<FileExplorerIDETable,Boolean>>() {
            @Override
            public TreeTableCell<FileExplorerIDETable, Boolean> call(TreeTableColumn<FileExplorerIDETable, Boolean> p) {
                CheckBoxTreeTableCell<FileExplorerIDETable, Boolean> cell = new CheckBoxTreeTableCell<>();
                cell.setAlignment(Pos.CENTER);
                return cell;
            }
        });
    }

    /**
     * Paths are not checked for duplicates, so opening the same file twice adds a second row.
     */
    public void openFile(String filePath){
        // add new TreeItem to list
        TreeItem<FileExplorerIDETable> fileItem = new TreeItem(new FileExplorerIDETable(filePath,false));
        rootItem.getChildren().add(fileItem);
    }

    public void setItemSelection(TreeItem item){
        treeTableViewFileExplorer.getSelectionModel().select(item);
    }

    public void setItemSelection(int index) {
        treeTableViewFileExplorer.getSelectionModel().select(index);
    }

    /**
     * The index counts only the root's children, so 0 is the first file; an out-of-range index
     * throws IndexOutOfBoundsException.
     */
    public void removeNode(int index){
        rootItem.getChildren().remove(index);
    }

    public ArrayList<String> findCheckedItems(){
        ArrayList<String> checkedFileList = new ArrayList<>();
        // collect the file paths of all checked file items.
        for (Object child : rootItem.getChildren()) {
            TreeItem<FileExplorerIDETable> item = (TreeItem<FileExplorerIDETable>) child;
            if(item.getValue().getChecked()){
                checkedFileList.add(item.getValue().getFilePath());
            }
        }
        return checkedFileList;
    }

    /**
     * Children are also set directly, so they end up checked even when the root was already
     * checked and the listener therefore saw no change.
     */
    public void setAllCheckedItems(){
        // set root item to checked.
        rootData.setChecked(true);
        for (Object child : rootItem.getChildren()) {
            ((TreeItem<FileExplorerIDETable>) child).getValue().setChecked(true);
        }
    }
}
