/*
 * Converts a zip archive of rule records into one XML rule execution set file. main opens the zip
 * once to count its entries, then streams the entries in order through PRule.parseEntry. The
 * leading records must be either a prefs record, a rule-ruleset-name and a rule-ruleset-version,
 * or a rule-ruleset-name and a rule-ruleset-version. When the first record that is not a ruleset
 * version arrives, a header is written ahead of it from the saved records, and every later rule
 * follows. A corrupt header or a second rule-service-jsr94 record closes both streams, deletes the
 * output and returns.
 */
package com.lanritec.belvarex.pub.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.PRule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Generates a JSR-94 rule execution set XML file from a rules move zip file.
 * The zip file contains all the rules contained in a rule set version.
 */
public class RuleSetFileGenerator
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: RuleSetFileGenerator.java,v 1.4 2006/05/09 19:09:22 asmith Exp $");

    /**
     * Replaces the five XML special characters with entity references so that text can sit inside
     * element content; for example "A&B" becomes "A&amp;B". String.valueOf turns a null argument
     * into the text "null" instead of failing.
     */
    private static String escapeXml(Object o)
    {
        String s = String.valueOf(o);
        StringBuffer sb = new StringBuffer(s.length());
        for (int j = 0; j < s.length(); j++)
        {
            char c = s.charAt(j);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * @param args zip move file name, output file name and debug level
     */
    public static void main(String[] args)
    {
        // debuglvl gates console tracing: above 4, 5, 7 and 8 each add more detail.
        int i=0,debuglvl;
     	// Set once a rule-service-jsr94 record has been seen, so that a second such record aborts
     	// the run.
     	boolean sVisit=false;
        
        System.out.println(COPYRIGHT);
                
            // Exactly three arguments are required; otherwise only the usage is printed and no
            // file is touched.
            if (args.length != 3)
            {
                System.out.println("Usage");
                System.out.println("com.lanritec.belvarex.pub.services.jsr94.RuleSetFileGenerator <zip move file name> <out put file name> <debug level> ");
                return;
            }
         
            String fileName = (String) args[0];
            String tmpFileName = (String) args[1];
            
            // This parse is outside the try, so a non-numeric third argument ends main with a
            // NumberFormatException before any file is opened.
            debuglvl=Integer.parseInt(args[2]);

            // Stays null when no rule-service-jsr94 record exists, in which case the text "null"
            // is written into the key element.
            String key=null;
            
            if(debuglvl>5)
                System.out.println(VERSION);  // version string
            System.out.println("");
            System.out.println("");
        
            FileWriter xml=null;

            // RuleSet Prefs from Rules Move
            PRule rsp = new PRule(); 
            
            // Rule Set Name from Rules Move
            PRule rsn = new PRule();
            
            // Rule Set Version from Rules Move
            LinkedList rsv = new LinkedList();

            // Rule from Rules Move
            PRule rule = new PRule();
            
            // Has moved to defs, set to true when we hit the first rule 
            boolean moved2defs=false;
                       
						// Any exception below is only printed; on that path the output file is
						// kept and streams opened before the failure are not closed.
						try
						{
    						System.out.println("Opening files");
    						
                            // Creating the writer creates or truncates the output file before the
                            // zip is opened.
                            xml = new FileWriter(tmpFileName);
                                                                                             
		                    // get a number of entries in rule move zip 
                            ZipFile zipFile = new ZipFile(fileName);
                            // The loop reads exactly this many entries from a second, sequential
                            // stream, so this count sets how many records are processed.
                            int ruleCount=zipFile.size();
                            
                            System.out.println( "Processing " + ruleCount + " rules" );
                            // The ZipFile serves only for counting; the entries themselves are
                            // read through the ZipInputStream below.
                            zipFile.close();
                            
                            // start XML file hendling
                            xml.write("<?xml version=\"1.0\"?>\n");
                            xml.write("<RuleExecutionSet>\n");
   
                            // The count includes the header records (prefs, name, versions), not
                            // only the rules.
                            xml.write("<ruleCount>" + ruleCount + "</ruleCount>\n");
	                    
                            if(debuglvl>4)
                                System.out.println( "Re openning zip file to process" );
                            
                            // next process zip file
 						    ZipInputStream input = new ZipInputStream(new FileInputStream(fileName));
 						    
 						    // 1-based position of the current entry; it selects the header checks
 						    // for positions 1, 2 and, when a prefs record came first, 3.
 						    int cnt=1;
 						    
 						    // Process each rule 
 						    for(i=0; i<ruleCount;i++)
 						    { 						        
	 						   if(debuglvl>7)
	 						   {
	 						     System.out.println("");
	 						     int k=i+1;
                                 System.out.println("Processing rule " + k );
	 						   }
 						   
		 					   // Positions the stream at this entry's data, which parseEntry then
		 					   // reads through input.
		 					   ZipEntry  ze = input.getNextEntry();
		 					   
		 					   if (cnt==1)
		 					   {
		 					        if(debuglvl>8)
		 					            System.out.println("First record, writting pega move file or rule-ruleset-name ");

		 					        // boot strap rsv & rsp from zip move file
		 					        rsp.parseEntry(ze,input,debuglvl);
		 					        
		 					        // if this is not zip move file we stop
		 					        if(!rsp.getRuleType().toLowerCase().equals("code-pega-rulesmoveprefs"))
		 					        {
		 					            // if this is rule-ruleset-name, we dont have any prefs
		 					            if(!rsp.getRuleType().toLowerCase().equals("rule-ruleset-name"))
		 					            {
	 			                            // Each error exit closes input and the writer before
	 			                            // deleting the file, so no partial output remains.
	 			                            System.out.println("File corruption error");
	 			                            System.out.println("First record in zip file is not a zip move file or a Rule-RuleSet-Name");
			 					            input.close();
		 						            xml.flush();
		 						            xml.close();
		 						            
			 		 					    File f = new File(tmpFileName);
		 								    if(f.exists())		 									    
		 								     f.delete();
			 					            return;
		 					            }
		 					            else
		 					            {
                                            // With no prefs record, the first record becomes the
                                            // name and rsp is set to null; that null selects the
                                            // version check at position 2, skips the position-3
                                            // branch and later writes isProduct no.
                                            rsn=new PRule(rsp);
		 					                rsp=null;
		 					                xml.write("<name>" + escapeXml(rsn.getName()) + "</name>\n");
		 					     		    xml.write("<description>" + escapeXml(rsn.getDescription()) + "</description>\n");
		 					            }		 					            
		 					        }
		 					   }
		 					   else if (cnt==2)
		 					   {
		 					       if(debuglvl>8)
		 					           System.out.println("Second record, writting rule execution set name and description ");

		 						   // Null here means the ruleset name was already read at position
		 						   // 1.
		 						   if(rsp==null)
		 						   {
		 						       // first record was rule-ruleset-name, so this has to be rule-ruleset-version
		 						       rule.parseEntry(ze,input,debuglvl);
		 						       
		 						       // if this is not rule-ruleset-version, we stop. if it is rule-ruleset-version
		 						       // lets keep it for later
		 						       if(!rule.getRuleType().toLowerCase().equals("rule-ruleset-version"))
		 						       {
	 			                            System.out.println("File corruption error");
	 			                            System.out.println("Second record in zip file is not a Rule-RuleSet-Version");
			 					            input.close();
		 						            xml.flush();
		 						            xml.close();
		 						            
			 		 					    File f = new File(tmpFileName);
		 								    if(f.exists())		 									    
		 								     f.delete();
			 					            return;   
		 						       }
		 						       // A copy is stored because rule is reused and overwritten
		 						       // by each parseEntry call.
		 						       rsv.add(new PRule(rule));
		 					       
		 						   }
		 						   else
	 						   {
	 						  
	 						       // first record was the rule move prefs, so this has to be rule-ruleset-name
	 						   rsn.parseEntry(ze,input,debuglvl);

	 						   // Rule types are compared in lower case, so their casing in the
	 						   // archive does not matter.
	 						   if(!rsn.getRuleType().toLowerCase().equals("rule-ruleset-name"))
		 					       {
		 					            System.out.println("File corruption error");
		 					            System.out.println("Second record in zip file is not a Rule-RuleSet-Name");
		 					         
		 					            input.close();
		 					            xml.flush();
		 					            xml.close();
		 					            
		 					            File f = new File(tmpFileName);
	 								    if(f.exists())		 									    
	 								     f.delete();
		 					            return;
		 					       }

		 					       // Name and description are written here on the prefs path, so
		 					       // in both paths they come right after ruleCount.
		 					       xml.write("<name>" + escapeXml(rsn.getName()) + "</name>\n");
		 					       xml.write("<description>" + escapeXml(rsn.getDescription()) + "</description>\n");

	 						   }
		 					   }
		 					   else if (cnt==3 && rsp!=null)
		 					   {
		 					       // with rule move prefs, the third record has to be rule-ruleset-version
                                        rule.parseEntry(ze,input,debuglvl);

	 			        			    if(debuglvl>8)
	 			        			    {
	 			        			        if(rsp!=null)
	 			        			            System.out.println("Third record, checking if rule execution set version ");

	 			        			    }

	 			        				// With a prefs record the third record must be the first
	 			        				// ruleset version.
	 			        				if(!rule.getRuleType().toLowerCase().equals("rule-ruleset-version"))
		 					        {
		 					            System.out.println("File corruption error");
		 					            System.out.println("Third record in zip file is not a Rule-RuleSet-Version");
		 					         
		 					            input.close();
		 					            xml.flush();
		 					            xml.close();
		 					            
		 					            File f = new File(tmpFileName);
	 								    if(f.exists())		 									    
	 								     f.delete();
		 					            return;
		 					        }	
		 					       rsv.add(new PRule(rule));
	 						   }
	 						   else
	 						   {
	 						       
	 			                // From here a rule-ruleset-version record is queued and any other
	 			                // record is a rule. Example: prefs, name, v1, v2, ruleA, ruleB
	 			                // queues v1 at position 3 and v2 at 4; ruleA triggers the header,
	 			                // then ruleA and ruleB are written.
	 			                rule.parseEntry(ze,input,debuglvl);
	 							     
	 						       // when we get the first rule, write out info from rule set version 
	 						       // just after rule execution set version
	 						       if(rule.getRuleType().toLowerCase().equals("rule-ruleset-version"))
	 						       {
	 						          rsv.add(new PRule(rule));
							        }
	 						       else
	 						       {
	 						       
	 						           // The header block runs once, just before the first rule's
	 						           // XML.
	 						           if(moved2defs==false)
	 						           {
	 						               moved2defs=true;
	 						               
	 						               // The earlier checks ensure rsv holds at least one
	 						               // version by now; the version element takes the most
	 						               // recently read one (v2 in the example).
	 						               xml.write("<version>" + ((PRule)rsv.getLast()).getRuleSetVersion() + "</version>\n");
	 						               
	 						               if(rsp!=null)
	 						               {
	 						                   xml.write("<isProduct>yes</isProduct>\n");
	 						                   
	 						                   // write out rule move prefs
			 						           rsp.generateJSR94XML(xml);
			 						                 
	 						               }
	 						               else
	 						               {
	 						                   xml.write("<isProduct>no</isProduct>\n");	 						                   
	 						               }
	 						               
	 						               // writeout rule set name prefs 
	 						               rsn.generateJSR94XML(xml);
	 						               	 						               
	 						               // writout rule execution set version 
	 						               int rsvCnt = rsv.size();
	 						                
	 						               // removeFirst writes the queued versions in read order
	 						               // and leaves rsv empty.
	 						               for(int rvCnt=0;rvCnt<rsvCnt;rvCnt++)
	 						               {
	 						                   PRule tmp = (PRule)rsv.removeFirst();
	 						                   tmp.generateJSR94XML(xml);
	 						                   tmp=null;
	 						               }
	 						               
	 						           }
		 						           
		 						       // confirm that there is only one rule-service-jsr94 rule
		 						       if(rule.getRuleType().toLowerCase().equals("rule-service-jsr94"))
		 						       {
		 						           // Only one rule-service-jsr94 record is accepted per
		 						           // execution set.
		 						           if(sVisit)
		 						           {
		 	 			                            System.out.println("Illegal RuleExecutionSet configuration.");
		 	 			                            System.out.println("Encountered multiple RULE-SERVICE-JSR94 records, a RuleExecutionSet must have only one");
		 			 					            input.close();
		 		 						            xml.flush();
		 		 						            xml.close();
		 		 						            
		 			 		 					    File f = new File(tmpFileName);
		 		 								    if(f.exists())		 									    
		 		 								     f.delete();
		 			 					            return;   
		 						           }
		 						           sVisit=true;
		 						           // That record's name becomes the execution set key
		 						           // written after all the rules.
		 						           key=rule.getName();
		 						           
		 						       }
		 						       
		 			                   // Each non-version record is written, including the
		 			                   // rule-service-jsr94 record itself.
		 			                   rule.generateJSR94XML(xml);
		 					   }		 						   
		 					   
	 						   }
		 					   // Advances on every entry, whatever branch handled it.
		 					   cnt++;
 						   }
 						   
 						   // The key and the closing tag come after every rule.
 						   xml.write("<key>" + key + "</key>\n"); // add execution service unique id
		                    xml.write("</RuleExecutionSet>");
		                    
		                    System.out.println("Done, Closing files");
		                    // On success the zip stream is closed first, then the writer is
		                    // flushed and closed.
		                    input.close();
		                    xml.flush();
		                    xml.close();
					} 
	                catch (Exception e)
	                {
	                    // The trace goes to standard output and main then returns normally.
	                    e.printStackTrace(System.out);
	                } 
}
}
