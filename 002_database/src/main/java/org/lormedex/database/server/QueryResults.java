package org.lormedex.database.server;

import java.util.ArrayList;

// keeps track of remaining query results
// returns chunk results to client side.
// each chunk of query results can be varied in size
// depending on the amount of information the user has requested.
public class QueryResults {

  /** Default chunk size in bytes. */
  private static final int ChunkSizeDefault = 2000000; 
  /** The list of query results from the database */
  private String[] resultsList = null;                        
  /** total number of results */        
  private int resultsTotal;  
  private int resultsRemaining;
  private int resultIndex = 0;         
  private int resultCount = 0;          
  private int bytesReturned = 0;   
  private int chunkByteSize;                           
  private int maxByteSize;                           
  private boolean maxByteSizeLimited = false; 
  /**
   * True while one result larger than a chunk is being handed out in segments. While it is set,
   * each getChunkResults call returns the next segment.
   */
  private boolean isLongString = false;  
  /** the starting index of the current segment */                        
  private int segmentStart = 0;   	    
  /** the ending index of the current segment */       
  private int segmentEnd = 0;
  /**
   * The 1-based number of the next segment to return. segmentTotal counts only the full-length
   * segments.
   */
  private int segmentIndex = 0;        
  private int segmentTotal = 0;    
  /** the length of each segment */         
  private int segmentLength = 0;     
  /**
   * True when the long result has a shorter tail after its full segments, which needs one extra
   * call.
   */
  private boolean segmentPartial = false;
  /** the current result string */                 
  private String currentResultString = null;  

  public QueryResults(){
  	
  }
  /**
   * @param xmlStrList the list of query results from the database
   * @param total_Results the total number of query results
   * @param chunkSize String The size of amount of each chunk of query results to be returned
   * @param maximumResultsSize String The total size of amount of query results to be returned   
   */
  public void setValues(String[] xmlStrList, int total_Results,
                         String chunkSize, String maximumResultsSize) {
    resultsList = xmlStrList;
    resultsTotal = total_Results;
    resultsRemaining = resultsTotal;
    setSizes(chunkSize, maximumResultsSize);
    // Segments are measured in characters and sizes in bytes at 2 bytes per char, so segmentLength
    // is half the chunk size. For example, the default 2000000 bytes gives 1000000 characters per
    // segment.
    segmentLength = chunkByteSize / 2;
  }

  /**
   * data defined by chunkByteSize is returned
   * resultsRemaining shows how many query results remaining.   
   * 
   * @return String[] chunk of query results.
   * Information passed back:
   *          results[0] : e.g. 4 out of 10 returned, or 
   *                     Warning: 4 out of 10 returned due to maximum size limit 20000 (bytes) defined in ClientConfig.xml.
   *          results[1] : how many query results remaining, e.g. 4476
   *          results[2] : second result, e.g. '<original_document>document 2 goes here ...</original_document>' 
   *          results[3] : third result, e.g. '<original_document>document 3 goes here ...</original_document>'
   *          results[4] : fourth result, e.g. '<original_document>document 4 goes here ...</original_document>'		 		 
   *          
   *          Return empty array, which means results.length = 0, if there are no query results remaining.
   *   
   */
  public String[] getChunkResults() throws Exception {
    // Returns an empty array once every result has been delivered, or after the size limit has set
    // the remaining count to zero.
    if (resultsRemaining == 0) {
      return new String[0];
    }     
    ArrayList chunkResultsArray = new ArrayList();
    String message = null;
    int currentChunkSize = 0;
    int resultSize = 0;
    int chunks_count = 0;
    boolean getMore = true;
    if (isLongString) {
      return getStringSegment();
    } 
    // stop when all the query results are taken 
    // or when byte size limits are reached         
    while (getMore && resultIndex < resultsTotal) {
      currentResultString = resultsList[resultIndex];
      // calculate the amount of data returned. Amounts are in number of bytes.
      resultSize = currentResultString.length() * 2; // remember its a string
      currentChunkSize += resultSize;

      // When the limit is hit, the remaining count is forced to 0, so all later calls return an
      // empty array. The result that would exceed the limit is not sent.
      if (maxByteSizeLimited &&
            ((bytesReturned + resultSize) > maxByteSize)) {
        getMore = false;
        resultsRemaining = 0;
        message = "Warning: " + resultIndex + " out of " +
                   resultsTotal + " returned due to maximum size limit " +
                   maxByteSize + " (bytes) defined in ClientConfig.xml.";
        break;
      }  
            
      // if results value is less than size
      // add results to the list, otherwise
      // when the first result's size is too big, 
      // split the result string into segments (with max size the chunk size), 
      // and return the first segment.
      if (currentChunkSize <= chunkByteSize) {
        chunkResultsArray.add(currentResultString);
        resultCount = resultIndex + 1;
        resultIndex++;
        bytesReturned += resultSize;
        chunks_count++;
        resultsRemaining--;
        message = resultCount + " out of " + resultsTotal + " returned";
      } else {
        // If a result does not fit after others are already in this chunk, it is left unread
        // (resultIndex is unchanged) and becomes the first result of the next chunk.
        if (chunks_count != 0) {
          getMore = false;		// return whole strings only
        } else {
          // A single result larger than the chunk is split. For example, with a 2000-byte chunk
          // (1000 chars per segment), a 2500-char result gives segmentTotal 2, segmentPartial
          // true, and segments [0,1000), [1000,2000), [2000,2500).
          isLongString = true;
          segmentIndex = 1;
          segmentTotal = currentResultString.length() / segmentLength;
          segmentStart = 0;
          segmentEnd = segmentLength;
          segmentPartial = false;
          if (currentResultString.length() % segmentLength > 0) {
            segmentPartial = true;
          }          
          String segmentString = currentResultString.substring(segmentStart, segmentEnd);
          chunkResultsArray.add(segmentString);
          resultCount = resultIndex + 1;
          segmentStart = segmentEnd;
          message = "first segment of result " + resultCount + " (Total results: " + resultsTotal + " )";
          segmentIndex++;
          // The first segment goes back alone. The result is not yet counted as delivered, so it
          // is still included in resultsRemaining.
          break;
        }
      }
    }
   
    return (packResults(chunkResultsArray, message));
  }

  private String[] getStringSegment() {
    String segmentString = null;
    ArrayList chunkResultsArray = new ArrayList();
    String message = null;
    // Middle full-length segments, each ending at segmentLength * segmentIndex.
    if (segmentIndex < segmentTotal) {
      segmentEnd = segmentLength * segmentIndex;
      segmentString = currentResultString.substring(segmentStart, segmentEnd);
      chunkResultsArray.add(segmentString);
      segmentStart = segmentEnd;
      message = "segment " + segmentIndex + " of result " + resultCount + " (Total results: " + resultsTotal + " )";
      segmentIndex++;
      return (packResults(chunkResultsArray, message));
    } else if (segmentIndex == segmentTotal) {
      segmentEnd = segmentLength * segmentIndex;
      segmentString = currentResultString.substring(segmentStart, segmentEnd);
      chunkResultsArray.add(segmentString);
      if  (segmentPartial) {
        segmentStart = segmentEnd;
        message = "segment " + segmentIndex + " of result " + resultCount + " (Total results: " + resultsTotal + " )";
        segmentIndex++;
      } else {
        bytesReturned += (currentResultString.length() * 2);
        resultIndex++;
        resultsRemaining--;
        isLongString = false;
        message = "last segment of result " + resultCount + " (Total results: " + resultsTotal + " )";
      }
      return (packResults(chunkResultsArray, message));
    } else {
      segmentString = currentResultString.substring(segmentStart);
      chunkResultsArray.add(segmentString);
      bytesReturned += (currentResultString.length() * 2);
      resultIndex++;
      resultsRemaining--;
      isLongString = false;
      message = "last segment of result " + resultIndex + " (Total results: " + resultsTotal + " )";
      return (packResults(chunkResultsArray, message));
    }
  }

  /**
   * The layout is the message at index 0, the remaining count as a string at index 1, then the
   * results or segment.
   */
  private String[] packResults(ArrayList chunkResultsArray, String message) {
    chunkResultsArray.add(0, message);
    chunkResultsArray.add(1, new Integer(resultsRemaining));
    int len = chunkResultsArray.size();
    String[] chunkList = new String[len];

    for (int i = 0; i < len; i++) {
      chunkList[i] = chunkResultsArray.get(i).toString();
    }
    return chunkList;
  }
 
  /**
   * Non-numeric input, including an empty string, throws NumberFormatException. A chunk size of
   * zero or less uses the default. A maximum of zero or less leaves the total size unlimited.
   */
  private void setSizes(String chunkSize, String maximumSize)
    throws NumberFormatException {
    int ckSize = Integer.valueOf(chunkSize).intValue();
    int maxSize = Integer.valueOf(maximumSize).intValue();
    
    if (ckSize <= 0) {
      chunkByteSize = ChunkSizeDefault;
    } else {
      chunkByteSize = ckSize;
    }
    
    if (maxSize > 0) {
      maxByteSize = maxSize;
      maxByteSizeLimited = true;
    }
  }  
 
 
  
	public int getResultsRemaining() {
		return resultsRemaining;
	}  
}
