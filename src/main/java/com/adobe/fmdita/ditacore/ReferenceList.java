/*
 * Collects the distinct repository paths that a document's references point to, split into conref
 * targets and href targets. Call populateKeyDefTargets before populateTargetLists, so that paths
 * already known as key definition targets are kept out of the href list. getConrefTargets returns
 * the conref paths followed by the key definition paths.
 */
package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.PathUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class ReferenceList {
    
    List<String> conrefTargets, hrefTargets, keyDefTargets;
    
    public ReferenceList() {
        this.conrefTargets = new ArrayList<String>();
        this.hrefTargets = new ArrayList<String>();
        this.keyDefTargets = new ArrayList<String>();
    }
    
    public void populateKeyDefTargets(List<String> keyDefTargets){
        
        // A null argument keeps the current list. Otherwise the given list object itself is stored
        // and later read by getConrefTargets.
        if (keyDefTargets != null) this.keyDefTargets = keyDefTargets;
    }
        
    public void populateTargetLists(List<Reference>references, Node docNode){
        
        // isKeyBased is tested first, so isResolved, which throws for non-key kinds, is called
        // only for keyrefs and conkeyrefs. Unresolved key-based references are dropped.
        references.stream()
                .filter((Reference reference) -> (!reference.isKeyBased() || reference.isResolved()))
                .forEach((Reference reference) -> {
                    String refTopic = reference.getValue();
                    try {
                        // The value is resolved against the document's node. Any exception from
                        // resolving drops only this reference and leaves the lists unchanged.
                        Node refNode = PathUtils.resolveRelativePath(docNode, refTopic);
                        String targetPath = refNode.getPath();
                        if (reference.isConref() && !this.conrefTargets.contains(targetPath)) {
                                this.conrefTargets.add(targetPath);
                        }

                        // A CONKEYREF lands only in the conref list, and a KEYREF only in the href
                        // list unless its path is a key definition target.
                        if (reference.isHref() && !this.hrefTargets.contains(targetPath) && !this.keyDefTargets.contains(targetPath)) {
                                this.hrefTargets.add(targetPath);
                        } 
                    } catch (RepositoryException ex) {
                        
                    } catch (Exception e) {
                        
                    }
            });
                
    }
       
    public List<String> getConrefTargets() {
        // keyDefTargets is appended to a copy, so the stored list stays as populated.
        List<String> targets = new ArrayList<String>(this.conrefTargets);
        targets.addAll(this.keyDefTargets);
        return targets;
    }

    public List<String> getHrefTargets() {
        return this.hrefTargets;
    }
}
