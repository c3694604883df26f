package org.lormedex.database;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Stack;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Shows records reached by following links in query results; resultStack keeps the rendered pages
 * so Previous can step back.
 */
public class QueryGUILinkedWindow extends JFrame
        implements ActionListener, HyperlinkListener
{

    private Container contentPane;
    private JEditorPane linkedPage;
    private JScrollPane linkPane;
    private JButton previousButton;
    private JButton closeButton;
    private QueryGUILinkedWindow newWindow;
    private Point defaultLocation = new Point(50,0);
    private Dimension defaultSize = new Dimension(700,350);
    /**
     * The top of the stack is the page currently on screen; only successful displays push onto it.
     */
    private Stack resultStack = new Stack();
    private static final String xslFilename = "xml2display.xsl";

    public QueryGUILinkedWindow() throws Exception
    {
        super("Linked Contents");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addComponents();
        // Stays hidden until showResults first has something to display.
        setVisible(false);
    }

    private void addComponents()
      {
        //create a editor pane that can display style test
        // with dynamic typing and follow the link if click
        linkedPage = new JEditorPane();
        linkedPage.setEditable(false);
        linkedPage.setContentType("text/html");
        linkPane = new JScrollPane(linkedPage);
        linkPane.setPreferredSize(defaultSize);

        linkedPage.addHyperlinkListener(this);

        closeButton = new JButton("Close window");
        closeButton.addActionListener(this);

        previousButton = new JButton("Previous");
        previousButton.addActionListener(this);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane,BoxLayout.X_AXIS));
        buttonPane.add(previousButton);
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(closeButton);

        contentPane = getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        contentPane.add(linkPane);
        contentPane.add(Box.createVerticalStrut(5));
        contentPane.add(buttonPane);
        contentPane.add(Box.createVerticalStrut(5));

      }

        /** Called when buttons are clicked. */
        public void actionPerformed(ActionEvent e)
        {
        // Any other source can only be the close button.
        if (e.getSource() == previousButton)
         {
            previousButtonClicked();
         }
          else
          {
              dispose();
          }
        }

       /**
        * Pops the current page and shows the new top. With one page on the stack, that page stays
        * on it and on screen, and the click reports no more previous record.
        */
       public void previousButtonClicked ()
        {
           //get previous page from stack
           if (resultStack.empty())
           {
               JOptionPane.showMessageDialog(this, "No previous record.");
               return;
           }
           String previousPage = resultStack.pop().toString();
           if (resultStack.empty())
           {
               resultStack.push(previousPage);
               JOptionPane.showMessageDialog(this, "No more previous record.");
               return;
           }
           String previousResult = resultStack.peek().toString();
           showResults(previousResult);
           return;
        }

       //handle link events
       public void hyperlinkUpdate(HyperlinkEvent evt) {
           if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
           {

           // getURL returns null when the href is not a valid URL.
           String url = evt.getURL().toExternalForm();

          // The first '=' splits the link, so an ID may itself contain '='; a link without '='
          // gives -1 and the substring below throws.
          int pos = url.indexOf("=");

          // source refers to file_metadata.standard.ID, standard.files.fileID, metadata.standard.varID, metadata.standard.datagroupID, etc.
           String source = url.substring(7, pos);
           String dataID = url.substring(pos+1);

           // Links to file records download the file; every other source is rendered as metadata.
           if (source.equals("file_metadata.standard.ID"))
               {
                   this.saveFile(dataID);
               }
           else
           {
             this.displayMetadata(source, dataID);
           }
           }

        }//end of hyperlinkUpdate(HyperlinkEvent)

            /* * * * * * * * Private Methods * * * * * * * * * * */

        private void saveFile (String ID)
        {
            //display auto-gen localName and let user save dialog
            String message = null;
            //also display default file name
            String currentDir = System.getProperty ("user.dir");
            JFileChooser fc = new JFileChooser(currentDir);
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                //display default file name in file name text box
            String defaultName = findDefaultFileName(ID);
            // An empty default name makes the chooser preselect the current directory itself.
            File defaultFile = new File(currentDir, defaultName);
            fc.setSelectedFile(defaultFile);
            int returnVal = fc.showSaveDialog(this);


            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File localFile = fc.getSelectedFile();
                String localFileName = fc.getSelectedFile().toString();

                if (localFile.exists())
                {
                    message= "There is already a file with name "+
                                 "'"+localFileName+"'. Overwrite it?";
                    int choice = JOptionPane.showConfirmDialog(this, message, "Warning",  JOptionPane.YES_NO_OPTION);
                    // Only YES goes on to overwrite the existing file.
                    if (choice != JOptionPane.YES_OPTION) //if not yes
                        {
                            System.out.println("Choice="+choice);
                            return;
                        }
                }

                 try {
                      //locate the file
                      GdRetrieve retrieveClient = new GdRetrieve();
                      String[] location = retrieveClient.locateFile(ID);
                      //retrieve the file
                      String fileName = retrieveClient.retrieveFile(ID, location[0], location[1], localFileName);

                      message = "File is saved in "+fileName;
                      JOptionPane.showMessageDialog(this, message);
                  }
                  catch (Exception e)
                  {
                      message = "Problem in retrieving the file: "+e.getMessage();
                      JOptionPane.showMessageDialog(this, message);
                  }
        }
           return;

    }//end of saveFile(String)

       private void displayMetadata(String Source, String ID)
       {
       String result = null;
       String htmlText = null;
       String message = null;
      // transform the result xml text file to html format
         DisplayXml disp = new DisplayXml();
         disp.setHtmlOutput(true);


           // These three sources are fetched by ID through GdRetrieve; all others go through
           // QueryOracle.
           if ((Source.equals("standard.files.fileID")) ||
               (Source.equals("standard.datagroups.datagroupID")) ||
               (Source.equals("standard.subdatagroups.datagroupID")))
           {
              // get the file metadata

             try {
                    GdRetrieve retrieveClient = new GdRetrieve();
                    result = retrieveClient.retrieveMetadata(ID);

                    htmlText = disp.transform(result, xslFilename);
                     //show query results
                    resultStack.push(htmlText);
                    // Pushed before showing, so the top of the stack always matches the displayed
                    // page.
                    showResults(htmlText);
                  }
                  catch (Exception e)
                    {
                       message = "Error message: "+e.getMessage();
                       JOptionPane.showMessageDialog(this, message);
                   }

           }
           else //not files or datagroups, should be var or varmeta (metadata)
           {
           //query oracle db
           String queryString = null;
           String dbsrc=null;
           String returnedItems=null;
           try {
              QueryOracle queryClient = new QueryOracle();
              //set up variables for getData method

              //if source is standard.vars.varID, or var_data.standard.varID,
              //we need to change the query method
              //because there's no such elements in standard block of metadata table
              //standard.vars.varID is belong to vars table, and var_data.standard.varID
              //is belong to var_data table.
              if ((Source.equals("standard.vars.varID")) || (Source.equals("var_data.standard.varID")))
              {
                  // For vars and var_data links, the ID is the varmeta record's own ID; other
                  // links look up var records whose varID matches.
                  queryString = "standard.ID="+ID;
                  dbsrc = "varmeta";
                  returnedItems = "*"; //return everything
              }
              else
              {
              queryString = "standard.varID="+ID;
              dbsrc = "var";
              returnedItems= "*"; //return everything
              }

           String[] resultList = queryClient.getAuthorizedData(queryString,  dbsrc, returnedItems);
           // An empty result pushes nothing, so Previous is unaffected; when several records
           // match, only the first is shown.
           if (resultList.length == 0)
               {
                   message = "Cannot find data with ID = '"+ID+"'";
                   JOptionPane.showMessageDialog(this, message);
                   return;

               }
            result = resultList[0];
            //transform xml result to html result
            htmlText = disp.transform(result, xslFilename);
           //show query results
          resultStack.push(htmlText);
          showResults(htmlText);
         }

         catch (Exception e)
           {
            message = "Error message: "+e.getMessage();
            JOptionPane.showMessageDialog(this, message);
           }

    }

   }

       /**
        * Reads the stored localName for a file ID. Any failure, such as no result, missing tags or
        * a query error, yields "".
        */
       private String findDefaultFileName(String id)
       {
           //query local DB for file meta data

           String localName = null;

          String queryStr =  "standard.ID="+id;
          String dbsrc = "file";
          String returnedItem = "standard.localName";

          try
          {

          QueryOracle queryClient = new QueryOracle();

          String[] results = queryClient.getAuthorizedData(queryStr, dbsrc, returnedItem);

          //extract localName
          int startPos = results[0].indexOf("<standard><localName>") + 21;
          int endPos= results[0].indexOf("</localName></standard>");
          localName = results[0].substring(startPos, endPos);
          return localName;

          }
          catch (Exception e)
           {
           localName="";
           return localName;
           }


       }//end of findDefaultFileName(String)


       /**
        * Every display moves the window back to the default location, scrolls to the top and
        * resizes it to the scroll pane's preferred size.
        */
       private void showResults(String text)
       {
           setLocation(defaultLocation);

           linkedPage.setText(text);
           linkedPage.setCaretPosition(0);
           pack();
           setVisible(true);

       }
}
