package org.lormedex.database;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import org.lormedex.database.proxy.AuthorisationRPCProxy;
import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;

public class QueryGUI extends JFrame implements ActionListener, HyperlinkListener {
    /**
    This GUI acts as the client used by the end-user to query metadata catalog.<p>

    It uses a tabled form in which the user can specify the search criteria.<br>
    The results are returned as XML structures, which are then transformed into
    html and displayed in the bottom panel of this GUI.<p>

     To use this GUI, simply select a data source from the pull-down list which
     reveals other variables that can be used as the search criteria.

     After specifying the search criteria, click on the submit button and wait for
     the results.  To reset the query entry, simply click on the "Reset" button.

     To modify this GUI:<br>
     - To add/remove metadata to the search criteria, modify the arrays which store
     types of metadata and their associated variables.
    */

    // Instance variables
    //------------------------------------------------------------------------------
    // The QueryGUILinkedWindow is allocated only if the user clicks on any linked URLs
    QueryGUILinkedWindow linkedWindow;

    // Private constants
    //------------------------------------------------------------------------------
    private final String xslFilename = "xml2display.xsl"; //Name of the XSL file

    // Data source table
    private final String[] srcStrings = {"file", "datagroup", "metadata of variables (varmeta)", "variables (var)", "monitored data (monitor)", "unspecified"};
    /**
     * Parallel to srcStrings: the combo's selected index is used to index this array, so both
     * arrays must keep the same length and order.
     */
    private final String[] srcList = {"file", "datagroup", "varmeta", "var", "monitor", "unspecified"};
    private final String defaultDataSource = srcList[0];

    // Display area
    private final Point defaultLocation = new Point(100, 50);
    private final Dimension defaultSize = new Dimension(700, 400);

    // Configuration file
    private final String configFile = "ClientConfig.xml";

    // GUI widgets and panels
    private Container container;
    private JTable table;
    private JComboBox srcCombo;

    private JEditorPane browserPane; // Used to display results of the query
    private JLabel otherQueryLabel;
    private JLabel returnedItemsLabel;
    private JScrollPane tableScrollPane;  // For the table itself
    private JScrollPane outPane;  // For the output-display area

    private JScrollPane linkPane;  // For linked windows

    // Text field for custom query
    private JTextField otherQueryText;
    private JTextField returnedItemsText;

    // Buttons and their panels
    private JButton submitButton;  // Submits the user's search criteria
    private JButton resetButton;  // Restores the table to its initial state
    private JButton closeButton;  // Closes this window
    private JButton nextButton;
    private JButton previousButton;

    // Private instance variables
    private QueryOracle queryClient;
    private String currentUserID = null;
    private ArrayList resultsArrayList; // Array of Strings for query results
    private ArrayList pageArrayList; // Array of Strings for text of each page of results

    private int totalResults; // Total number of query results
    private int pageNumber; // Labelling the page of results to be displayed as n of m
    private String pageHeader; // Header of each page of results

    // The maximum number of query results to be displayed on each page
    private final int PageSize = 10;

    /**
    This is the constructor.
    */
    public QueryGUI() throws Exception {
        super("Metadata Query GUI");
        queryClient = new QueryOracle();
        // Order matters here. queryClient must exist first because getCurrentUserID asks it for
        // the proxy certificate. currentUserID must be set before displayGUI because
        // defineTableData puts it in the userID row.
        currentUserID = getCurrentUserID();

        setSize(defaultSize);
        setLocation(defaultLocation);
        setVisible(true);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // Closing this frame also disposes the linked window, if one was ever created.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (linkedWindow != null) {
                    linkedWindow.dispose();
                }
            }
        });

        displayGUI(defaultDataSource);
    }

    private String getCurrentUserID() throws ConfigException, Exception{
        Config cfg = new Config(configFile);
        cfg.parseNodes("webservices");
        String cert = queryClient.getProxyCertificate();
        AuthorisationRPCProxy auth = new AuthorisationRPCProxy(cfg.getConfig("authorisationWS"));
        return auth.GetUserID(cert);
    }

    /**
    Displays the GUI.
    */
    private void displayGUI(String dataSource) {
        // Graphical user interface for query
        Object[][] data = defineTableData(dataSource);
        QueryGUITableModel myModel = new QueryGUITableModel(data);
        table = new JTable(myModel);
        table.setRowHeight(25);
        table.setFont(new java.awt.Font("Courier New", Font.BOLD, 16));
        // Keeps the operator column narrow compared with the name and value columns.
        table.getColumnModel().getColumn(1).setPreferredWidth(25);

        // Set the table header
        JTableHeader tHeader = table.getTableHeader();
        tHeader.setFont(new java.awt.Font("Courier New", Font.BOLD, 16));
        tHeader.setForeground(java.awt.Color.blue);

        // Initially show the operation column with the '=' operator
        setOperatorColumn(table.getColumnModel().getColumn(1));
        // The tool tip for the value column
        setValueColumn(table.getColumnModel().getColumn(2));

        // Set the height of the tableScrollPane to fit all rows in the table
        int margin = table.getIntercellSpacing().height;
        int unit = table.getRowHeight();
        int rows = data.length;
        // The viewport is sized to show every row without scrolling. For example, 10 rows of 25
        // pixels give 250 plus the intercell spacing.
        int height = (rows*unit) + margin;
        Dimension dim = new Dimension(700, height);
        table.setPreferredScrollableViewportSize(dim);

        tableScrollPane = new JScrollPane(table);
        tableScrollPane.setMaximumSize(dim);

        // Setup the data-source panel
        JPanel srcPane = new JPanel();
        srcPane.setLayout(new java.awt.FlowLayout());
        srcPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        srcPane.setMaximumSize(new java.awt.Dimension(1000, 100));
        JLabel srcLabel = new JLabel("Please specify a data source to query:");
        srcLabel.setFont(new java.awt.Font("Courier New", Font.BOLD, 16));

        srcCombo = new JComboBox(srcStrings);
        srcCombo.setFont(new java.awt.Font("Courie New", Font.BOLD, 16));
        DefaultListCellRenderer lRenderer = new DefaultListCellRenderer();
        lRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        srcCombo.setRenderer(lRenderer);
        srcCombo.addActionListener(this);

        srcPane.add(srcLabel);
        srcPane.add(Box.createRigidArea(new java.awt.Dimension(5, 0)));
        srcPane.add(srcCombo);

        // Setup the other-query panel
        JPanel otherQueryPane = new JPanel();
        otherQueryPane.setLayout(new BoxLayout(otherQueryPane, BoxLayout.X_AXIS));
        otherQueryPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        otherQueryPane.setMaximumSize(new java.awt.Dimension(1000, 100));
        otherQueryLabel = new JLabel("Query custom metadata or variables:");
        otherQueryLabel.setFont(new java.awt.Font("Courier New", Font.BOLD, 16));
        otherQueryText = new JTextField();
        otherQueryText.setFont(new java.awt.Font("Courie New", Font.BOLD, 16));
        otherQueryText.setFont(new java.awt.Font("Courie New", Font.BOLD, 16));

        otherQueryPane.add(Box.createRigidArea(new java.awt.Dimension(0, 5)));
        otherQueryPane.add(otherQueryLabel);
        otherQueryPane.add(Box.createRigidArea(new java.awt.Dimension(2, 0)));
        otherQueryPane.add(otherQueryText);

        // Setup the submit-query panel
        JPanel submitPane = new JPanel();
        submitPane.setLayout(new BoxLayout(submitPane, BoxLayout.X_AXIS));
        submitPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        submitButton = new JButton("Submit Query");
        submitButton.addActionListener(this);
        submitPane.add(submitButton);

        // Setup the returned-items panel
        JPanel returnedItemsPane = new JPanel();
        returnedItemsPane.setLayout(new BoxLayout(returnedItemsPane, BoxLayout.X_AXIS));
        returnedItemsPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        returnedItemsPane.setMaximumSize(new java.awt.Dimension(1000, 100));
        returnedItemsLabel = new JLabel("Data items returned from the query:");
        returnedItemsLabel.setFont(new java.awt.Font("Courier New", Font.BOLD, 16));
        returnedItemsText = new JTextField();
        returnedItemsText.setFont(new java.awt.Font("Courie New", Font.BOLD, 16));

        returnedItemsPane.add(Box.createRigidArea(new java.awt.Dimension(0, 5)));
        returnedItemsPane.add(returnedItemsLabel);
        returnedItemsPane.add(Box.createRigidArea(new java.awt.Dimension(2, 0)));
        returnedItemsPane.add(Box.createRigidArea(new java.awt.Dimension(2, 0)));
        returnedItemsPane.add(returnedItemsText);

        // Setup the button panel
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        buttonPane.setMaximumSize(new java.awt.Dimension(1000, 100));

        JLabel resLabel = new JLabel("Results of the query:");
        resLabel.setFont(new java.awt.Font("Courier New", Font.BOLD, 16));
        resLabel.setForeground(java.awt.Color.blue);
        previousButton = new JButton("Previous Page");
        previousButton.addActionListener(this);
        nextButton = new JButton("Next Page");
        nextButton.addActionListener(this);
        resetButton = new JButton("Reset");
        resetButton.addActionListener(this);
        closeButton = new JButton("Close");
        closeButton.addActionListener(this);

        buttonPane.add(resLabel);
        buttonPane.add(Box.createRigidArea(new java.awt.Dimension(15, 0)));
        buttonPane.add(nextButton);
        // Both page buttons start hidden. showResults and the page handlers show them only when
        // there is a page to move to.
        previousButton.setVisible(false);
        buttonPane.add(Box.createRigidArea(new java.awt.Dimension(5, 0)));
        buttonPane.add(previousButton);
        nextButton.setVisible(false);

        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(resetButton);
        buttonPane.add(Box.createRigidArea(new java.awt.Dimension(5, 0)));
        buttonPane.add(closeButton);

        // Setup output display area
        browserPane = new JEditorPane();
        browserPane.setEditable(false);
        browserPane.addHyperlinkListener(this);
        browserPane.setContentType("text/html");
        outPane = new JScrollPane(browserPane);
        outPane.setPreferredSize(new java.awt.Dimension(700, 150));

        // Add all the sub-panels to the container
        container = getContentPane();
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        container.add(Box.createRigidArea(new java.awt.Dimension(0, 5)));
        container.add(srcPane);
        container.add(Box.createRigidArea(new java.awt.Dimension(0, 5)));
        container.add(tableScrollPane);
        container.add(Box.createRigidArea(new java.awt.Dimension(0, 5)));
        container.add(otherQueryPane);
        container.add(Box.createRigidArea(new java.awt.Dimension(0, 5)));
        container.add(returnedItemsPane);
        container.add(Box.createRigidArea(new java.awt.Dimension(0, 5)));
        container.add(submitPane);
        container.add(Box.createRigidArea(new java.awt.Dimension(0, 5)));
        container.add(buttonPane);
        container.add(Box.createRigidArea(new java.awt.Dimension(0, 5)));
        container.add(outPane);
        container.add(Box.createRigidArea(new java.awt.Dimension(0, 5)));
    }

    private void refreshTable(String dataSource) {
        Object[][] data = defineTableData(dataSource);
        QueryGUITableModel myModel = new QueryGUITableModel(data);
        // A new model rebuilds the table's columns, so the operator editor and the value renderer
        // must be applied again below.
        table.setModel(myModel);

        // Show all columns for each row with the '=' operator
        setOperatorColumn(table.getColumnModel().getColumn(1));
        // The tool tip for the value column
        setValueColumn(table.getColumnModel().getColumn(2));

        // Set the height of the tableScrollPane to fit all rows in the table
        int margin = table.getIntercellSpacing().height;
        int unit = table.getRowHeight();
        int rows = data.length;
        int height = (rows*unit) + margin;
        // The monitor table gets 60 extra pixels beyond the computed row height.
        if (dataSource.equals("monitor")) height += 60;
        // A lookup by ID ignores the custom query and returned-items fields, so they are hidden
        // for "unspecified".
        if (dataSource.equals("unspecified")) {
            otherQueryLabel.setVisible(false);
            otherQueryText.setVisible(false);
            returnedItemsLabel.setVisible(false);
            returnedItemsText.setVisible(false);
        } else {
            otherQueryLabel.setVisible(true);
            otherQueryText.setVisible(true);
            returnedItemsLabel.setVisible(true);
            returnedItemsText.setVisible(true);
        }
        Dimension dim = new Dimension(700, height);
        table.setPreferredScrollableViewportSize(dim);
        tableScrollPane.setMaximumSize(dim);

        // Re-lays out the window after the table's size and field visibility change.
        container.validate();
    }

    /**
    This method handles all the events from the GUI's widgets.
    */
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();

        // Events are told apart by their source widget. Each handler returns so that only one
        // runs.
        if (source == srcCombo) {
            dataSourceSelected();
            return;
        }
        if (source == resetButton) {
            resetButtonClicked();
            return;
        }
        if (source == closeButton) {
            closeButtonClicked();
            return;
        }
        if (source == submitButton) {
            submitButtonClicked();
            return;
        }
        if (source == previousButton) {
            previousButtonClicked();
            return;
        }
        if (source == nextButton) {
            nextButtonClicked();
            return;
        }
    }

    private void dataSourceSelected() {
        // Show the selected data source
        int i = srcCombo.getSelectedIndex();
        String dbsrc = srcList[i];
        // Builds a fresh model, so values entered for the previous source are discarded.
        refreshTable(dbsrc);

        // Clean up the output area
        browserPane.setText("");
        otherQueryText.setText("");
        returnedItemsText.setText("");
        previousButton.setVisible(false);
        nextButton.setVisible(false);
    }

    private void resetButtonClicked(){
        // Clean up the output area
        previousButton.setVisible(false);
        nextButton.setVisible(false);
        browserPane.setText("");

        // Clean up other query
        otherQueryText.setText("");
        returnedItemsText.setText("");

        // Every row is reset, including row 0, so this also clears the prefilled userID value.
        int row = table.getRowCount();
        for(int i=0; i < row; i++){
            table.setValueAt("=", i, 1);
            table.setValueAt("", i, 2);
        }
    }

    /**
    The method called to close this window.  The linkedWindow, if any,
    is also disposed at this point.
    */
    private void closeButtonClicked(){
        if (linkedWindow != null) linkedWindow.dispose();
        dispose();
    }

    private void nextButtonClicked() {
        pageNumber++;
        previousButton.setVisible(true);
        // Hide "Next Page" once this page reaches the last result. With 25 results, page 2 gives
        // 21 > 25, which is false, so it stays shown. Page 3 gives 31 > 25, so it is hidden.
        if (pageNumber*PageSize + 1 > totalResults) nextButton.setVisible(false);
        displayPage(pageNumber);
    }

    private void previousButtonClicked() {
        pageNumber--;
        nextButton.setVisible(true);
        // Page 1 has nothing before it.
        if (pageNumber == 1) previousButton.setVisible(false);
        displayPage(pageNumber);
    }

    /**
    This method queries the database using the search criteria specified above
    in the table.
    */
    private void submitButtonClicked(){
        // Clean up the output area
        browserPane.setText("");

        // Complete query string
        String mquery = "";
        String metaQuery = "";
        String dbsrc = "";
        String returnedItems = "*";
        String message = null;
        previousButton.setVisible(false);
        nextButton.setVisible(false);
        // The wait cursor is restored only by showDialog or displayResultText.
        container.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Get the data source
        int index = srcCombo.getSelectedIndex();
        dbsrc = srcList[index];

        // enforce removal of the cell editor
        if(table.isEditing()){
            TableCellEditor tc = table.getCellEditor(table.getEditingRow(), table.getEditingColumn());
            if(tc != null){
                tc.stopCellEditing();
            }
        }

        if (dbsrc.equals("unspecified")) {
            // The "unspecified" table has a single ID row, so the ID is always at row 0, column 2.
            String ID = table.getValueAt(0, 2).toString().trim();
            String result = findMetaByID(ID);
            if(result == null || result.equals("")) return;
                // showResults reads totalResults, so it must be set before the call.
                totalResults = 1;
                mquery = "standard.ID=" + ID;
                showResults(mquery, dbsrc, returnedItems, result);
                return;
        } else {
            try {
                metaQuery = findMetaQueryString();
            } catch (Exception e) {
                message = e.getMessage();
                showDialog(message);
                return;
            }

            String otherQuery = otherQueryText.getText().trim();
            // The table criteria and the custom query are joined with " & ". Either part may be
            // empty. When both are empty the query string is "".
            if (!metaQuery.equals("")) {
                mquery = metaQuery;
                if (!otherQuery.equals(""))  mquery = mquery + " & " + otherQuery;
            } else if (!otherQuery.equals("")) {
                mquery = otherQuery;
            } else {
                mquery = "";
            }
        }

        returnedItems = returnedItemsText.getText().trim();
        // A blank field means all items, shown as "*".
        if (returnedItems.equals("") || returnedItems.equals("*")) returnedItems = "*";

        try {
            String[] xmlByNameStringList = queryClient.getAuthorizedData(mquery, dbsrc, returnedItems);
            // totalResults must be set before showResults, which uses it for the empty check and
            // for paging.
            totalResults = xmlByNameStringList.length;
            showResults(mquery, dbsrc, returnedItems, xmlByNameStringList);
        } catch (Exception ex) {
            message = "Error occurred while processing query: " + ex.getMessage();
            showDialog(message);
        }
    }

    /**
     * Returns null after showing a dialog when the ID is empty, when nothing is found, or when
     * both lookups fail. If the standard-metadata lookup throws, the ID is tried as a variable ID,
     * and only the first match is kept.
     */
    private String findMetaByID(String id) {
        String result = null;
        String message = null;
        if (id.equals("")) {
            message = "Error in query: ID value of standard metadata must be provided if data source is unspecified.";
            showDialog(message);
            return result;
        }
        try {
            GdRetrieve retrieveClient = new GdRetrieve();
            result = retrieveClient.retrieveMetadata(id);
        } catch (Exception e) {
            // Fall back to looking the ID up as a variable
            try {
                String mquery = "standard.varID=" + id;
                String src = "var";
                String returnedItems = "var.*";
                String[] resultList = queryClient.getAuthorizedData(mquery, src, returnedItems);
                if (resultList.length == 0) {
                    message = "Cannot find metadata or variable with ID '" + id + "'.";
                    showDialog(message);
                } else {
                    result = resultList[0];
                }
            } catch (Exception e2) {
                message = "Error in query: " + e2.getMessage();
                showDialog(message);
            }
        }
        return result;
    }

    /**
     * Builds one clause per row that has a non-empty value, joined by " & ". Rows with a blank
     * value are skipped. For example, format = txt and version > 2 give "standard.format = txt &
     * standard.version > 2". Labels not mapped below are prefixed with "standard." unchanged, so a
     * new table row whose label differs from its metadata path needs a mapping here.
     */
    private String findMetaQueryString() {
        StringBuffer resultBuffer = new StringBuffer();

        int rowCount = table.getRowCount();
        int queryCount = 0;
        for(int r=0; r < rowCount; r++){
            String meta = table.getValueAt(r, 0).toString();
            // The operator is inserted verbatim between single spaces. Operators that already end
            // in a space therefore produce two spaces.
            String op = " " + (table.getValueAt(r, 1).toString()) + " ";
            String val = table.getValueAt(r, 2).toString().trim();
            if (val.equals("")) continue;
            if (meta.equals("datagroupID") || meta.equals("datagroupID (parent)")) {
                meta = "standard.datagroups.datagroupID";
            } else if (meta.equals("subdatagroupID")) {
                meta = "standard.subdatagroups.datagroupID";
            } else if (meta.equals("fileID")) {
                meta = "standard.files.fileID";
            } else if (meta.equals("varID")) {
                meta = "standard.vars.varID";
            } else if (meta.equals("workflowID") || meta.equals("workflow instance ID")) {
                meta = "standard.workflows.workflowID";
            } else if (meta.equals("workflow template ID")) {
                meta = "standard.wftemplate.ID";
            } else {
                meta = "standard." + meta;
            }
            if (queryCount > 0) resultBuffer.append(" & ");
            resultBuffer.append(meta + op + val);
            queryCount++;
        }
        return resultBuffer.toString();
    }

    /*
    Method to catch any hyperlink events happening in the editor pane.

    All activated hyperlinks from the query results are passed to the
    QueryGUILinkedWindow which displays the linked items in a separate window.
    */
    public void hyperlinkUpdate(HyperlinkEvent evt) {
        // Only clicks (ACTIVATED) are handled. Hover enter and exit events are ignored.
        if(evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED){

            // Allocate and display the linked window
            if (linkedWindow == null) try {
                linkedWindow = new QueryGUILinkedWindow();
            } catch (Exception nwe) {
                String message = "Error message " + nwe.getMessage();
                JOptionPane.showMessageDialog(this, message);
                return;
            }

            linkedWindow.hyperlinkUpdate(evt);
        }
    }

    /**
     * Also restores the default cursor set by submitButtonClicked, since errors end the query.
     */
    private void showDialog(String message) {
        JOptionPane.showMessageDialog(this, message);
        container.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Wraps a single result so it can be paged like a list.
     */
    private void showResults(String query, String source, String returnedItems, String text) {
        String[] resultsList = {text};
        showResults(query, source, returnedItems, resultsList);
    }

    private void showResults(String query, String source, String returnedItems, String[] resultsList) {
        // Built once per query and placed at the top of every page.
        pageHeader = "<html><body><b>Query command:</b><plaintext> gd_query('" + query + "', '" +
                   source + "', '" + returnedItems + "')</plaintext>" + "<br><b>Query results: </b>";

        // With no results the paging state is left untouched. The page buttons were already hidden
        // by submitButtonClicked.
        if (totalResults == 0) {
            String resultText = pageHeader + "Query result is null." + "</body></html>";
            displayResultText(resultText);
            return;
        }

        // The page cache is rebuilt for every query, so pages from an earlier query are never
        // shown.
        resultsArrayList  = new ArrayList(Arrays.asList(resultsList));
        pageArrayList = new ArrayList();
        pageNumber = 1;
        if (totalResults <= PageSize) {
            nextButton.setVisible(false);
        } else {
            nextButton.setVisible(true);
        }
        displayPage(pageNumber);
    }

    private void displayPage(int pageNumber) {
        // Pages already rendered are taken from the cache
        if (pageArrayList.size() >= pageNumber) {
            displayResultText(pageArrayList.get(pageNumber-1).toString());
            return;
        }

        String resultText = "";

        try {
            DisplayXml disp = new DisplayXml();
            disp.setHtmlOutput(true);
            // Example with 25 results on page 3: start is 20 and end is min(25, 30) = 25. The
            // header then reads "results 21 - 25 of total 25".
            int start = (pageNumber-1)*PageSize;
            int end = Math.min(totalResults, PageSize*pageNumber);
            for (int i=start; i<end; i++) {
                resultText = resultText + "<hr>*** Content of the structure {" +  (i+1) +
                        "} ( Total " + totalResults + " ) ***\n<hr>";
                String resultXml = disp.transform(resultsArrayList.get(i).toString(), xslFilename);
                resultText = resultText + resultXml;
            }
            String prompt = "";
            if (end < totalResults) prompt = "Click on <b>'Next Page'</b> to view more results.";
            String header = pageHeader +
                    "<b>Page " + pageNumber + " (results " + (start+1) + " - "  + end + " of total " + totalResults + " )</b>. " +
                    prompt;
            resultText = header + resultText;
            resultText = resultText + "<hr></body></html>";
        } catch (java.lang.Exception de) {
            String message = "Error in transforming query results for display. " + de.getMessage();
            showDialog(message);
            return;
        }

        if (pageArrayList.size() == pageNumber-1) pageArrayList.add(resultText);
        displayResultText(resultText);
    }

    private void displayResultText(String pageText) {
        browserPane.setText(pageText);
        // Scroll back to the top of the new page.
        browserPane.setCaretPosition(0);
        container.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
    Method to set up the operators allowed for a table column, offered
    in a combo box editor.
    */
    public void setOperatorColumn(TableColumn operatorColumn) {
        JComboBox comboBox = new JComboBox();
        comboBox.addItem("=");
        comboBox.addItem(">=");
        comboBox.addItem(">");
        comboBox.addItem("<=");
        comboBox.addItem("<");
        comboBox.addItem("!=");
        comboBox.addItem("like");
        comboBox.addItem("not like");
        comboBox.addItem("#=#");
        comboBox.addItem("#>=#");
        comboBox.addItem("#>#");
        comboBox.addItem("#<=#");
        comboBox.addItem("#<#");
        comboBox.addItem("#!=#");
        comboBox.addItem("#like# ");
        comboBox.addItem("#not like# ");
        // Set the combo box as the cell editor
        operatorColumn.setCellEditor(new DefaultCellEditor(comboBox));
        // Set the tool tip text for the 2nd column's cells.
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        renderer.setToolTipText("Click for other operators");
        operatorColumn.setCellRenderer(renderer);
    }

    /**
    Method to show the tool tip for a column in the table
    */
    private void setValueColumn(TableColumn valueColumn) {
        JTextField txtField = new JTextField();
        valueColumn.setCellEditor(new DefaultCellEditor(txtField));
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setToolTipText("Type in value here.");
        valueColumn.setCellRenderer(renderer);
    }

    /**
     * Returns the rows of name, operator and value for a data source. Every value starts empty and
     * every operator starts as "=", except userID, which starts as the current user's ID.
     * "varmeta" and "var" share one layout. Any name not matched falls back to the file layout.
     */
    private Object[][] defineTableData(String dataSource) {
        Object[][] default_data = {
            // Fields for metadata of files, also used as the fallback
            {"userID", "=", currentUserID},
            {"ID", "=", ""},
            {"localName", "=", ""},
            {"format", "=", ""},
            {"createDate", "=", ""},
            {"archiveDate", "=", ""},
            {"byteSize", "=", ""},
            {"comment", "=", ""},
            {"version", "=", ""},
            {"datagroupID", "=", ""},
        };

        // For metadata of files
        if (dataSource.equals("file")) return default_data;

        // For metadata of datagroups
        if(dataSource.equals("datagroup")){
            Object[][] datagroup_data = {
                {"userID", "=", currentUserID},
                {"ID", "=", ""},
                {"datagroupname", "=", ""},
                {"archiveDate", "=", ""},
                {"comment", "=", ""},
                {"version", "=", ""},
                {"datagroupID (parent)", "=", ""},
                {"subdatagroupID", "=", ""},
                {"fileID", "=", ""},
                {"varID", "=", ""},
            };
            return datagroup_data;
        }

        // For metadata of variables
        if(dataSource.equals("varmeta") || dataSource.equals("var")){
            Object[][] varmeta_data = {
                {"userID", "=", currentUserID},
                {"ID", "=", ""},
                {"archiveDate", "=", ""},
                {"comment", "=", ""},
                {"version", "=", ""},
                {"datagroupID", "=", ""},
            };
            return varmeta_data;
        }

        // For monitored data of jobs
        if(dataSource.equals("monitor")){
            Object[][] monitor_data = {
                {"userID", "=", currentUserID},
                {"ID", "=", ""},
                {"jobName", "=", ""},
                {"jobIndex", "=", ""},
                {"startDate", "=", ""},
                {"comment", "=", ""},
                {"version", "=", ""},
                {"datagroupID (parent)", "=", ""},
                {"subdatagroupID", "=", ""},
                {"fileID", "=", ""},
                {"varID", "=", ""},
            };
            return monitor_data;
        }

        if(dataSource.equals("workflow")){
            Object[][] workflow_data = {
                {"userID", "=", currentUserID},
                {"ID", "=", ""},
                {"workflowName", "=", ""},
                {"archiveDate", "=", ""},
                {"comment", "=", ""},
                {"version", "=", ""},
                {"datagroupID", "=", ""},
                {"subdatagroupID", "=", ""},
                {"workflow template ID", "=", ""},
                {"fileID", "=", ""},
                {"varID", "=", ""},
            };
            return workflow_data;
        }

        if(dataSource.equals("wftemplate")){
            Object[][] workflow_data = {
                {"userID", "=", currentUserID},
                {"ID", "=", ""},
                {"workflowName", "=", ""},
                {"archiveDate", "=", ""},
                {"comment", "=", ""},
                {"version", "=", ""},
                {"datagroupID", "=", ""},
                {"workflow instance ID", "=", ""},
            };
            return workflow_data;
        }

        // For unspecified data sources
        if(dataSource.equals("unspecified")){
            // A single ID row, read at row 0 by submitButtonClicked.
            Object[][] unspecified_data = {
                {"ID", "=", ""},
            };
            return unspecified_data;
        }

        return default_data;
    }

    /**
    This is the main part of this program.
    */
    public static void main(String[] args) throws Exception {
        QueryGUI frame = new QueryGUI();

        // pack resizes the frame to the preferred sizes of its panels, replacing defaultSize.
        frame.pack();
        frame.setVisible(true);
    }
}
