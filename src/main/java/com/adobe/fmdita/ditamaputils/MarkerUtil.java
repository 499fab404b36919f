/*
 * Finds the first {...} marker in a DOM subtree, searching depth first, and replaces it with a
 * title.
 */
package com.adobe.fmdita.ditamaputils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MarkerUtil {

    /**
     * Recurses into each child before checking that child's own text content, so the deepest match
     * is replaced and the search stops at the first success.
     */
    public static boolean replaceMarkerWithTitle(Node node, String title){

        if(node.hasChildNodes()){
            NodeList nodeList = node.getChildNodes();
            for(int i = 0; i < nodeList.getLength(); ++i){
                Node childNode = nodeList.item(i);
                if(replaceMarkerWithTitle(childNode, title))
                    return true;
                String textContent = childNode.getTextContent();
                if(isMarkerPresent(textContent)){
                    childNode.setTextContent(replaceMarkerWithTitle(textContent, title));
                    return true;
                }
            }
            return false;
        }else{
            return false;
        }
    }

    /**
     * Replaces every occurrence of the span from the first '{' to the first '}'. For example,
     * 'Title: {name}' with 'Guide' gives 'Title: Guide'.
     */
    public static String replaceMarkerWithTitle(String text, String title){
        int startIndex = text.indexOf('{');
        int endIndex = text.indexOf('}');

        return text.replace(text.substring(startIndex, endIndex + 1), title);
    }

    public static boolean isMarkerPresent(String text){
        if(text==null || text.isEmpty())
            return false;

        int startIndex = text.indexOf('{');
        int endIndex = text.indexOf('}');

        // Requires a '{' before the first '}', so '}a{' returns false.
        return startIndex >= 0 && endIndex > startIndex;
    }
}
