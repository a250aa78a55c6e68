/*
 * Turns a classifier tree into a list of rule pages by walking it depth first. Each internal node
 * is pushed on ruleStack while its children accept this visitor and popped afterwards, so at a
 * leaf the stack holds the internal nodes on the path to it. Each leaf writes one page to
 * pyDiscoveredRules with its classification, scaled confidence and coverage, a class distribution
 * list with its own class first, and a label that joins the relations of the nodes on the stack.
 */
package com.lanritec.belvarex.priv.classifier;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/* *
 * 
 * <p>Generates the page list of discovered rules from the classifier tree.
 * 
 */

class DiscoveredRuleVisitor implements ClassifierNodeVisitor {

    public static final String VERSION = ModuleVersion.register("$Id: DiscoveredRuleVisitor.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$
    
    
    /**
     * List property that receives one rule page per visited leaf.
     */
    private final ClipboardProperty pyDiscoveredRules;
    /**
     * Internal nodes from the outermost visited one (bottom) to the current parent (top); it is a
     * raw Stack, so entries are cast back to ClassifierInternalNode when labels are built.
     */
    private final Stack ruleStack;

    
    DiscoveredRuleVisitor(ClipboardProperty aPyDiscoveredRules)
    {
        pyDiscoveredRules = aPyDiscoveredRules;
        // Cleared before any visit, so the list starts empty for this walk.
        pyDiscoveredRules.clearValue();
        ruleStack = new Stack();
    }
    
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.classifier.ClassifierNodeVisitor#visit(com.lanritec.belvarex.priv.classifier.ClassifierInternalNode)
     */
    @Override
    public void visit(ClassifierInternalNode internalNode)
    {
        Iterator it = internalNode.iterator();

        // Pushed before the children and popped after them. Without the pop, nodes visited later,
        // such as this node's siblings, would still carry its relation in their labels.
        ruleStack.push(internalNode);
        
        while (it.hasNext()) 
        {
            ClassifierNode node = (ClassifierNode)it.next();
            node.accept(this);
        }
        
        ruleStack.pop();
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.priv.classifier.ClassifierNodeVisitor#visit(com.lanritec.belvarex.priv.classifier.ClassifierLeafNode)
     */
    @Override
    public void visit(ClassifierLeafNode leafNode)
    {
       // Each leaf writes its rule onto the page returned for index -1 of the list.
       ClipboardPage rulePage = pyDiscoveredRules.getPageValue(-1);
       
       rulePage.getProperty("pyClassification").setValue(leafNode.getClassification());
       
       // Confidence and coverage are scaled by 100, so 0.85 is stored as 85.0.
       rulePage.getProperty("pyConfidence").setValue(leafNode.getConfidence()*100.0);
       
       rulePage.getProperty("pyCoverage").setValue(leafNode.getCoverage()*100.0);
       
       rulePage.getProperty("pyConsider").setValue(true);
       

       ClipboardProperty pyClassDist = rulePage.getProperty("pyClassDist");

       //the classification of this leaf
       String classification = leafNode.getClassification();
       
       
       
       //the leaf's own classification goes first in the distribution list
       
       Map classDist = leafNode.getClassDist();
       
       //take the leaf's own classification out of the distribution
       
       int classificationDist =  (Integer) classDist.remove(classification);
       
       // The count comes from removing the leaf's own class from classDist, so the cast needs that
       // class to be present. After the removal the sort below sees only the other classes.
       rulePage.getProperty("pyClassificationDist").setValue(classificationDist);
       
       //put it back as the first distribution entry
       ClipboardPage distPage = pyClassDist.getPageValue(-1);
       // The first distribution entry is always the leaf's own class, even when its count is zero.
       distPage.getProperty("pyClassification").setValue(classification);
       distPage.getProperty("pyDist").setValue(classificationDist);
       // With no other classes, the distribution holds just that one entry.
       if(classDist.size() > 0){
           
           List remainingClasses = new ArrayList(classDist.entrySet());
           // Sorts ascending by count, with ties broken by class name. For counts {A=5, B=2, C=7}
           // and leaf class C, the list reads C 7, B 2, A 5.
           Collections.sort(remainingClasses, new Comparator() {
               @Override
               public int compare(Object aO1, Object aO2)
               {
                   Map.Entry e1 = (Map.Entry)aO1;
                   Map.Entry e2 = (Map.Entry)aO2;

                   int result = ((Integer)e1.getValue()).compareTo((Integer)e2.getValue());
                   if (result == 0) {
                       result = ((String)e1.getKey()).compareTo((String)e2.getKey());
                   }
                   return result;
               }
           });         
           
           
           
           for(int i = 0; i < remainingClasses.size(); i++){
               Map.Entry entry = (Map.Entry) remainingClasses.get(i);
               int dist = (Integer) entry.getValue();
               // Classes with a count of zero or less get no entry.
               if(dist > 0){
                   distPage = pyClassDist.getPageValue(-1);
                   
                   distPage.getProperty("pyClassification").setValue(entry.getKey());
                   distPage.getProperty("pyDist").setValue(dist);
                   
               }

           }
          
       }
      
        
       // The label joins the relations of the enclosing internal nodes with " and ", outermost
       // first, because a Stack iterates from bottom to top. An empty stack means no split
       // encloses the leaf, so the label is the literal true.
       if (ruleStack.size() > 0)
       {
           StringBuilder buff = com.lanritec.belvarex.priv.factory.StringBuilderFactory.acquire();
           
           Iterator sit = ruleStack.iterator();
    
           while (sit.hasNext()) 
           {
          //add the rules;
           
           ClassifierInternalNode rule = (ClassifierInternalNode)sit.next();
           
           buff.append(rule.getRelation().toReadableExpression());
           
           // The separator goes only between terms, so a single enclosing node yields its
           // expression alone.
           if( sit.hasNext()){
               buff.append(" and ");
           }
         }

           rulePage.getProperty("pyLabel").setValue(com.lanritec.belvarex.priv.factory.StringBuilderFactory.exchangeForString(buff));
       }
       else
       {
           //no split above this leaf
           rulePage.getProperty("pyLabel").setValue("true");
       }
    
    }
}
