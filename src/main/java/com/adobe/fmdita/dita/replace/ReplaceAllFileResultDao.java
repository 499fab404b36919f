/*
 * Holds one file's outcome from a replace-all run: its path, a result string and the number of
 * occurrences replaced.
 */
package com.adobe.fmdita.dita.replace;

public class ReplaceAllFileResultDao {

    public String path;
    public String result;
    public long noOfOccurrencesReplaced;

    /**
     * path stays null here, while result starts empty and the count starts at zero.
     */
    public ReplaceAllFileResultDao() {
        this.result = "";
        this.noOfOccurrencesReplaced =0;
    }

    public ReplaceAllFileResultDao(String path, String result) {
        this.path = path;
        this.result = result;
        this.noOfOccurrencesReplaced =0;
    }

    public ReplaceAllFileResultDao(String path, String result, long noOfOccurrencesReplaced) {
        this.path = path;
        this.result = result;
        this.noOfOccurrencesReplaced = noOfOccurrencesReplaced;
    }
}
