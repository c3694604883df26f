package org.lormedex.database;

import java.util.ArrayList;
import java.util.Arrays;

import org.lormedex.database.proxy.MarkServiceProxy;
import org.lormedex.database.util.Config;
import org.lormedex.database.util.ConfigException;
import org.lormedex.database.util.SubjectHolder;

/**
 * Allows a user to tag, or untag, for deletion the metadata 
 * entry associated with a data item
 */
public class GdMarkDelete 
{
    // for reading the web service locations and chunk size
    private Config cfg;
    private final String CONFIG_FILE = "ClientConfig.xml";
    
    // maximum bytesize for each chunk when splitting up request to ensure
    // we do not exceed maxMessageSize configuration variable in wsdd
    private final int DEFAULT_CHUNK_BYTE_SIZE = 2000000;
    private final int MARK_FOR_DELETE = 0;
    private final int UNMARK_FOR_DELETE = 1;
    
    // rough ways of calculating the number of bytes in binary serialized
    // form of array of ID strings: bytes per ID and fixed message overhead
    private int scale = 430;
    /**
     * With the default 2000000 bytes, (2000000 - 10411) / 430 = 4626 IDs fit in one chunk.
     */
    private int offset = 10411;

    /**
     * Constructor Method
     * reads the web service and query results configuration
     */
    public GdMarkDelete() throws Exception
    {
		cfg = new Config(CONFIG_FILE);
		cfg.parseNodes("webservices");
        cfg.parseNodes("query_results");
    }

    /**
     **  markForDelete marks for deletion the file(s) with a specified ID 
     **	@param IDs 	specifies a list of unique IDs 
     **	@return the IDs that were rejected
     **/
     public String[][] markForDelete(String[] IDs) throws Exception
     {
        
        return sendIDs(IDs, MARK_FOR_DELETE);
    }
    
    /**
     **  unmarkForDelete unmarks for deletion the file(s) with a specified ID 
     **	@param IDs 	specifies a list of unique IDs 
     **	@return the IDs that were rejected
     **/
     public String[][] unmarkForDelete(String[] IDs) throws Exception
     {
        
        return sendIDs(IDs, UNMARK_FOR_DELETE);
     }
     
     /**
      * The IDs are sent in chunks sized from chunk_bytesize, and the rejected entries are
      * concatenated in chunk order. Any operationType other than MARK_FOR_DELETE unmarks. If a
      * chunk fails, earlier chunks stay applied and no rejections are returned.
      */
     public String[][] sendIDs(String[] IDs, int operationType) throws Exception
     {
        int totalIDs = IDs.length;
        String[][] totalRejectedIDs = new String[0][0];
        
        // break the IDs up into chunks to ensure message size limit is not exceeded
        ArrayList rejectedIDsList = new ArrayList(totalIDs);
        
        int IDindex, chunkIDSize, chunkByteSize, chunkLength;

        SubjectHolder.getSubject();
        MarkServiceProxy markService = new MarkServiceProxy(cfg.getConfig("markWS")); 
        
        // determine size for each chunk from configuration
        try
        {
            // If chunk_bytesize is missing, the default is used. A non-numeric value throws
            // NumberFormatException, which is not caught here.
            chunkByteSize = Integer.parseInt(cfg.getConfig("chunk_bytesize"));
        }
        catch(ConfigException e)
        {
            chunkByteSize = DEFAULT_CHUNK_BYTE_SIZE;
        }
        
        chunkIDSize = (chunkByteSize - offset)/scale;
        
        // The lower bound keeps the loop step positive. Capping at totalIDs makes an empty array
        // go out as a single call with no chunking.
        if (chunkIDSize < 1)    // never less than 1
            chunkIDSize = 1;
        else if (chunkIDSize > totalIDs)    // never greater than number of IDs
            chunkIDSize = totalIDs;
        
        // only need to split into chunks if total is greater than the chunk size
        if (totalIDs <= chunkIDSize)
        {
            if (operationType == MARK_FOR_DELETE)
                totalRejectedIDs = markService.MarkForDeletion(IDs);
            else
                totalRejectedIDs = markService.UnmarkForDeletion(IDs);    
        }
        else
        {
            // For example, 10000 IDs at 4626 per chunk are sent as chunks of 4626, 4626 and 748.
            for (IDindex = 0; IDindex < totalIDs; IDindex += chunkIDSize)
            {
                chunkLength = (((totalIDs - IDindex) < chunkIDSize) ? (totalIDs - IDindex) : chunkIDSize);
                String IDchunk[] = new String[chunkLength];
               
                //copy the relevant IDs into a new chunk array
                System.arraycopy(IDs,IDindex,IDchunk,0,chunkLength);
                
                String[][] rejectedIDs;
                
                if (operationType == MARK_FOR_DELETE)
                    rejectedIDs = markService.MarkForDeletion(IDchunk);
                else
                    rejectedIDs = markService.UnmarkForDeletion(IDchunk);
            
                rejectedIDsList.addAll(Arrays.asList(rejectedIDs));
            }   // end for
            
            // Passing the zero-length typed array makes toArray return a String[][] holding
            // exactly the collected rows.
            totalRejectedIDs = (String[][]) rejectedIDsList.toArray(totalRejectedIDs);
            
        }   // end else        
        
        return totalRejectedIDs;
    } 
}
