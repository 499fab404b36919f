package com.adobe.fmdita.dita.replace;

public class ReplaceAllFileResultDao {

    public String path;
    public String result;
    public long noOfOccurencesReplaced;

    /**
     * path stays null here, while result starts as "" and the count as 0.
     */
    public ReplaceAllFileResultDao() {
        this.result = "";
        this.noOfOccurencesReplaced =0;
    }

    /**
     * The replaced count defaults to 0.
     */
    public ReplaceAllFileResultDao(String path, String result) {
        this.path = path;
        this.result = result;
        this.noOfOccurencesReplaced =0;
    }

    public ReplaceAllFileResultDao(String path, String result, long noOfOccurencesReplaced) {
        this.path = path;
        this.result = result;
        this.noOfOccurencesReplaced = noOfOccurencesReplaced;
    }
}
