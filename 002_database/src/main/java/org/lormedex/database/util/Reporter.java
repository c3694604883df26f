package org.lormedex.database.util;

import java.io.PrintStream;

/**
 *  This class outputs a message prefixed with a string to a given output 
 *  stream.
 *  It has a method for setting if this report should take place.
 */

public class Reporter {
    boolean doReport;
    PrintStream output;
    String prompt;
    
    public Reporter() {
        // Defaults are reporting off, an empty prompt and System.out.
        this(false,"",System.out);
    }

    public Reporter(boolean doReport) {
        this(doReport,"",System.out);
    }

    public Reporter(boolean doReport, String prompt) {
        this(doReport,prompt,System.out);
    }
    
    public Reporter(boolean doReport, String prompt, PrintStream output) {
        this.doReport = doReport;
        this.prompt = prompt;
        this.output = output;
    }
    
    /**
     * Set if writing message takes place.
     */
    
    public void setReport(boolean doReport) {
        this.doReport = doReport;
    }
    
    /**
     * Set what the prompt is.
     */
    
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setOutput(PrintStream output) {
        // A null stream is ignored and the previous one is kept.
        if (output != null)
            this.output = output;
    }
    
    /** 
     * Write a message to anywhere that has been setup.
     * The message will be written to an output stream with the prompt
     * prepended.
     * The message will only be written if reporting is enabled.
     * @param message
     */
    
    public void report(String message) {
        // The prompt is joined with no separator: prompt "DB: " and "up" print "DB: up".
        if ( doReport )
            output.println(prompt+message);
    }
    
        
    
}
