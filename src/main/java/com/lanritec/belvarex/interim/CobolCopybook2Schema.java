/*
 * Converts a COBOL copybook read from a text file into an XML Schema and into Java source text
 * that builds structured parse rules, plus a script that deletes those rules and, optionally, one
 * that writes records back out. The constructor looks up every file name under one schema name and
 * opens all streams. transform() then splits the input into period-ended sentences, parses each
 * into a node, and links the nodes into a tree under rootNode by level number. It writes the
 * schema, parse rules, cleanup and composition text from that tree, in that order. The parse-rule
 * pass fills rpskeys, which the cleanup pass then reads, so the parse-rule pass must run first.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the open streams and the node tree for one conversion; transform() reads inputReader to
 * its end, so a second call on the same instance finds no sentences.
 */
public class CobolCopybook2Schema
{
 public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
 public static final String VERSION = ModuleVersion.register( "$Id: CobolCopybook2Schema.java,v 1.8 2006/05/09 19:09:14 devuser Exp $" );

 private static final LogHelper oLog = new LogHelper( CobolCopybook2Schema.class );

 /**
  * Built without a charset, so the copybook is decoded with the platform default encoding.
  */
 InputStreamReader inputReader;
 OutputStreamWriter schemaWriter;
 OutputStreamWriter parseRuleWriter;
 /**
  * Stays null when no composition file name is configured; transform() tests for null before
  * writing composition output.
  */
 OutputStreamWriter compositionRuleWriter;
 OutputStreamWriter cleanupWriter;

 String classPrefix;
 /**
  * The first parsed sentence becomes the root; every later node ends up somewhere beneath it.
  */
 Node  rootNode = null;
 /**
  * Gets one RPSKey per activity that the parse-rule writers emit, in emission order;
  * writeCleanupStep later reads them in that same order.
  */
 Vector rpskeys = new Vector();

 String inputFileName;
 String schemaFileName;
 String parseRuleFileName;
 String compositionRuleFileName;
 String cleanupFileName;
 /**
  * An empty value turns off touchupKeys in transform().
  */
 String keyGroupName;

 /**
  * Fixed here and stamped into every generated rule page, main and branch alike.
  */
 String ruleSet;
 String ruleSetVersion;

 /**
  * Each setting is read under "copybooktool/" + schemaName + "/..."; for schemaName "ab" the input
  * name comes from "copybooktool/ab/input-file-name". Only the cleanup file has a non-empty
  * default. Every output stream is opened here, and FileOutputStream truncates any existing file
  * of the same name.
  */
 public CobolCopybook2Schema( String schemaName ) throws FileNotFoundException
 {
  classPrefix = PREngineProvider.getExec().getSettings().getSetting( "copybooktool/" + schemaName + "/class-prefix", "" );
  inputFileName = PREngineProvider.getExec().getSettings().getSetting( "copybooktool/" + schemaName + "/input-file-name","" );
  schemaFileName = PREngineProvider.getExec().getSettings().getSetting( "copybooktool/" + schemaName + "/schema-file-name","");
  parseRuleFileName = PREngineProvider.getExec().getSettings().getSetting( "copybooktool/" + schemaName + "/parse-rule-file-name","");
  compositionRuleFileName = PREngineProvider.getExec().getSettings().getSetting( "copybooktool/" + schemaName + "/comp-rule-file-name","");
  cleanupFileName = PREngineProvider.getExec().getSettings().getSetting( "copybooktool/" + schemaName + "/cleanup-file-name","cleanup.step");
  keyGroupName = PREngineProvider.getExec().getSettings().getSetting( "copybooktool/" + schemaName + "/key-group-name","" );

  ruleSet = "ClientDemo";
  ruleSetVersion = "01-01-01";

  if( oLog.isInfoEnabled() ) oLog.info( "Using class " + classPrefix );
  if( oLog.isInfoEnabled() ) oLog.info( "Key group: " + keyGroupName );
  if( oLog.isInfoEnabled() ) oLog.info( "Using " + inputFileName + " as input." );
  if( oLog.isInfoEnabled() ) oLog.info( "Schema to " + schemaFileName + "." );
  if( oLog.isInfoEnabled() ) oLog.info( "Parse rule to " + parseRuleFileName + "." );
  if( oLog.isInfoEnabled() ) oLog.info( "Comp rule to " + compositionRuleFileName + "." );
  if( oLog.isInfoEnabled() ) oLog.info( "Cleanup to " + cleanupFileName + "." );

  inputReader = new InputStreamReader(new FileInputStream( inputFileName ));
  schemaWriter = new OutputStreamWriter( new FileOutputStream( schemaFileName ));
  parseRuleWriter = new OutputStreamWriter( new FileOutputStream( parseRuleFileName ));
  // The composition file is optional; leaving it unopened is what makes transform() skip the
  // composition steps.
  if( compositionRuleFileName.length() != 0 )
   compositionRuleWriter = new OutputStreamWriter( new FileOutputStream( compositionRuleFileName ));
  cleanupWriter = new OutputStreamWriter( new FileOutputStream( cleanupFileName ));
 }

 /**
  * Reads the schema file back in 32 KB chunks and decodes each chunk with the platform default
  * charset. The file is complete only after transform(), because writeSchema() closes the writer.
  */
 public String getXSD() throws IOException
 {
  StringBuffer xsd = new StringBuffer();

  byte []xsdb = new byte[32 * 1024];

  FileInputStream fis = new FileInputStream( schemaFileName );
  try
  {
   int read = fis.read(xsdb);
   while( read != -1 )
   {
    xsd.append( new String( xsdb, 0, read ));
    read = fis.read(xsdb);
   }
  }
  finally
  {
   // Closes the stream even when a read throws.
   fis.close();
  }

  return xsd.toString();
 }

 /**
  * Takes the first node named keyGroup and detaches it from its parent. Its fields then go to the
  * front of the root's children, in their original order. Only the fields returned by fieldList()
  * move.
  */
 private void touchupKeys( String keyGroup )
 {
  Node key = findParent( this.rootNode, keyGroup );
  if( key == null )
  {
   oLog.warn( keyGroup + " not found, key touchup skipped." );
   return;
  }

  
  key.parent.children.remove( key );

  Vector fields = key.fieldList();
  
  for( int indx = 0; indx < fields.size(); indx++ )
  {
   // Walks the list from its end and inserts each field at index 0, which keeps the order. For
   // fields [A, B, C], C goes in first, then B in front of it, then A, giving A, B, C.
   Node field = (Node)fields.elementAt( fields.size() - (indx +1));
   this.rootNode.children.insertElementAt(field, 0);
  }
 }

 /**
  * Returns the matching node itself, not its parent. The search is pre-order and starts at the
  * given node, so the root can match, and the first match wins. The loop condition stops the scan
  * once a subtree finds a match, and the result is null when nothing matches.
  */
 private Node findParent( Node node, String name )
 {
  Node found = null;
  if( node.name.equals(name)) found = node;
  else
  {
   for( int indx = 0; indx < node.children.size() && found == null; indx++ )
    found = findParent( (Node)node.children.elementAt(indx), name );
  }
  return found;
 }
 
 public void transform() throws IOException
 {
  Node prevNode = null;
 
  String sentence = nextSentence().toString();
  
  // nextSentence() returns an empty buffer only at end of input, so this loop ends there.
  while( sentence.length() != 0 )
  {
   Node node = parseSentence( sentence );
   if( rootNode == null )
   {
	rootNode = node;
   }
   else 
   {
    // Each node is placed relative to the one parsed just before it, so the copybook's line order
    // decides the tree shape.
    attachNode( node, prevNode );
   }

   prevNode = node;

   sentence = nextSentence().toString(); 
  }

  if( keyGroupName.length() > 0 ) touchupKeys( keyGroupName );

  // writeSchema() must come before getXSD() can work. writeParseRules() must run before
  // writeCleanupStep(), which reads the rpskeys it fills.
  writeSchema();
  writeParseRuleDecls();
  writeParseRules( rootNode );
  writeParseRulesTrailer();
  writeCleanupStep( rootNode );
  if( compositionRuleWriter != null )
  {
   writeCompositionRulesHeader();
   writeCompositionRules( rootNode );
   writeCompositionRulesFooter();
  }
 }

 /**
  * Emits one delete block per recorded rule, in the order the rules were created. The result
  * depends only on rpskeys, not on the node passed in.
  */
 private void writeCleanupStep( Node node ) throws IOException
 {
  for(int indx = 0; indx < rpskeys.size(); indx++ )
  {
   RPSKey key = (RPSKey)rpskeys.elementAt( indx );
   writeOneCleanupStep( key.clazz, key.activity );
  }

  cleanupWriter.flush();
 }

 /**
  * Emits Java source that loads the Rule-Parse-Structured instance with this class and activity
  * name and deletes it. A failed load or delete only logs an error. The emitted text refers to
  * tools, Database, DatabaseException and oLog, so these must exist where it runs.
  */
 private void writeOneCleanupStep( String clazz, String activity ) throws IOException
 {
  cleanupWriter.write( "page = tools.createPage(\"Rule-Parse-Structured\", null);\n" );
  cleanupWriter.write( "page.putString(\"pyClassName\", \"" + clazz + "\");\n" );
  cleanupWriter.write( "page.putString(\"pyActivityName\", \"" + activity + "\");\n" );
  cleanupWriter.write( "try {\n" );
  cleanupWriter.write( "\tDatabase db = tools.getDatabase();\n" );
  cleanupWriter.write( "\tpage = db.open(page, false);\n" );
  cleanupWriter.write( "\tif( page != null ) {\n" );
  cleanupWriter.write( "\t\tif( !db.delete(page,false) ) {\n" );
  cleanupWriter.write( "\t\t\toLog.error(\"Instance not deleted.\");\n" );
  cleanupWriter.write( "\t\t}\n" );
  cleanupWriter.write( "\t} else {\n" );
  cleanupWriter.write( "\t\toLog.error(\"Instance not loaded.\");\n" );
  cleanupWriter.write( "\t}\n" );
  cleanupWriter.write( "} catch( DatabaseException dbe ) {\n" );
  cleanupWriter.write( "\toLog.error( \"Instance not deleted.\" );\n" );
  cleanupWriter.write( "}\n\n" );
  cleanupWriter.write( "/////////////////////////////////////////////////\n\n" );
 }
 
 /**
  * Opens a try block that writeCompositionRulesFooter() closes. The stack declared here saves the
  * current page while the code descends into a group. The output file is opened in append mode.
  */
 private void writeCompositionRulesHeader() throws IOException
 {
  compositionRuleWriter.write( "try {\n" );
  compositionRuleWriter.write( "java.util.Stack stack = new java.util.Stack();\n" );
  compositionRuleWriter.write( "java.io.FileOutputStream fos = new java.io.FileOutputStream(\"/tmp/yretpe.test\", true);\n" );
 }

 /**
  * Redefining nodes are skipped along with their whole subtree. Only nodes without an OCCURS
  * clause (maxOccurs -1) produce output, so repeated groups and fields are not written and their
  * subtrees are not visited. Edit fields (node type 2) match neither branch and are skipped too.
  */
 private void writeCompositionRules( Node node ) throws IOException
 {
  if( node.redefine != null ) return;

  // Node type 0 is a group, 1 a field
  if( node.nodeType == 0 && node.maxOccurs == -1 )
  {
   // Only the root has no parent. It binds cpage to the step page, and each nested group saves and
   // restores cpage around its children.
   if( node.parent != null )
   {
    compositionRuleWriter.write( "stack.push(cpage);\n" );
    compositionRuleWriter.write( "cpage = cpage.getPage(\"" + node.name + "\");\n" );
   }
   else
   {
    compositionRuleWriter.write( "ClipboardPage cpage = myStepPage;\n\n" );
   }

   for(int indx = 0; indx < node.children.size(); indx++ )
    writeCompositionRules( (Node)node.children.elementAt( indx ));

   if( node.parent != null )
    compositionRuleWriter.write( "cpage = (ClipboardPage)stack.pop();\n\n" );
  }
  else if( node.nodeType == 1 && node.maxOccurs == -1 )
  {
   Field field = (Field)node;
   if( field.type == 2 )  // Packed decimal number
   {
    compositionRuleWriter.write( "fos.write(clientdemo_client.toPackedDecimal(" +
      "cpage.getString(\"" + node.name + "\"), " +
      field.size + ", " + field.decimals + ", " + field.signed + "));\n" );
   }
   else if( field.type == 3 )  // Binary number
   {
    compositionRuleWriter.write( "fos.write(clientdemo_client.toBinary(" +
      "cpage.getString(\"" + node.name + "\")));\n" );
   }
   else // String
   {
    // Covers types 0 and 1 and any other code. The value is fitted to field.size by
    // StringUtils.fitRight and encoded with the Cp500 charset.
    compositionRuleWriter.write( "fos.write(" +
      "StringUtils.fitRight(cpage.getString(\"" + node.name + "\")," +
      field.size + ").getBytes(\"Cp500\"));\n" );
   }
  }
 }

 /**
  * Closes the try from the header. Any exception in the generated code is rethrown wrapped in
  * PRRuntimeException.
  */
 private void writeCompositionRulesFooter() throws IOException
 {
  compositionRuleWriter.write( "fos.flush();\n" );
  compositionRuleWriter.write( "fos.close();\n" );
  compositionRuleWriter.write( "} catch( Exception ex ) {\n" );
  compositionRuleWriter.write( "throw new PRRuntimeException(\"\",ex);\n" );
  compositionRuleWriter.write( "}\n" );

  compositionRuleWriter.flush();
 }

 /**
  * Visits groups in pre-order. A group's rule and its separator line are written before any of its
  * child groups, and fields and redefining groups end the descent.
  */
 private void writeParseRules( Node node ) throws IOException
 {
  if( node.nodeType != 0 || node.redefine != null ) return;

  writeOneParseRule( node );
  parseRuleWriter.write("///////////////////////////////////////////////////////////////\n\n");

  for(int indx = 0; indx < node.children.size(); indx++ )
  {
   Node child = (Node)node.children.elementAt( indx );
   if( child.nodeType == 0 )
   {
    writeParseRules( child );
   }
  }
 }

 /**
  * Emitted once, after every rule block, so the generated code commits all saved rules in a single
  * commit.
  */
 private void writeParseRulesTrailer() throws IOException
 {
  parseRuleWriter.write("try {\n");
  parseRuleWriter.write("tools.getDatabase().commit();\n");
  parseRuleWriter.write("} catch(DatabaseException de) {\n");
  parseRuleWriter.write("oLog.error(\"\", de);\n");
  parseRuleWriter.write("throw new PRRuntimeException(\"\", de);\n");
  parseRuleWriter.write("}\n");
  parseRuleWriter.write("\n");
  parseRuleWriter.flush();
 }
 
 /**
  * Declares the variables that every generated block only assigns. It must be written exactly once
  * and before any rule block, or the generated code will not compile.
  */
 private void writeParseRuleDecls() throws IOException
 {
  parseRuleWriter.write( "HashStringMap keys = null;\n" );
  parseRuleWriter.write( "ClipboardPage step = null;\n" );
  parseRuleWriter.write( "ClipboardPage page = null;\n" );
  parseRuleWriter.write( "ClipboardPage param = null;\n" );

  parseRuleWriter.write( "ClipboardProperty paramArray = null;\n" );
  parseRuleWriter.write( "ClipboardProperty steps = null;\n\n" );

  parseRuleWriter.write( "ClipboardPage repeat = null;\n" );
  parseRuleWriter.write( "ClipboardPage branch = null;\n" );
  parseRuleWriter.write( "ClipboardProperty bsteps = null;\n\n" );

  parseRuleWriter.write( "ClipboardPage bstep = null;\n" );
 }
 
 /**
  * Writes one activity per group, or a chain of them when the group has many children. pageIndx is
  * the step slot in the current activity, bindx numbers this group's Branch activities, and sindx
  * numbers its ParseN activities. With prefix "P-" and group "REC" the class is "P-REC" and the
  * first activity is "Parse1".
  */
 private void writeOneParseRule( Node node ) throws IOException
 { 
  if( node.redefine != null ) return;
  
  int pageIndx = 0;
  int bindx = 0;
  int sindx = 1;
  
  String className = classPrefix + node.name;
  String activityName = "Parse" + sindx;

  parseRuleWriter.write( "page = tools.createPage(\"Rule-Parse-Structured\", null);\n" );
  parseRuleWriter.write( "tools.applyModel(page, null, \"pyDefault\");\n" );
  parseRuleWriter.write( "page.putString(\"pyClassName\", \"" + className + "\");\n" );
  parseRuleWriter.write( "page.putString(\"pyActivityName\", \"" + activityName + "\");\n" );
  parseRuleWriter.write( "page.putString(\"pyRuleSet\", \"" + ruleSet + "\");\n" );
  parseRuleWriter.write( "page.putString(\"pyRuleSetVersion\", \"" + ruleSetVersion + "\");\n" );
  parseRuleWriter.write( "page.putString(\"pyDescription\", \"Test parse rule generation.\");\n" );
  parseRuleWriter.write( "page.putString(\"pyLabel\", \"Test parse rule generation.\");\n" );
  parseRuleWriter.write( "page.putString(\"pyUsage\", \"Test parse rule generation.\");\n" );
  parseRuleWriter.write( "page.putString(\"pyInputMayStart\", \"true\");\n" );
  parseRuleWriter.write( "page.putString(\"pyAuthenticatedOnly\", \"false\");\n" );
  parseRuleWriter.write( "page.putString(\"pyActivityType\", \"ACTIVITY\");\n" );
  parseRuleWriter.write( "page.putString(\"pyJavaGenerateAPIVersion\", \"03-02\");\n" );
  parseRuleWriter.write( "steps = page.getProperty(\"pySteps\");\n" );

  for( int indx = 0; indx < node.children.size(); indx++ )
  {
   Node child = (Node)node.children.elementAt( indx );
   // Redefining children get no step and do not use a step slot.
   if( child.redefine != null ) continue;

   pageIndx++;
   parseRuleWriter.write( "step = steps.getPageValue(" + pageIndx + ");\n" );
   parseRuleWriter.write( "step.putString(\"pyStepsDescription\", \"" + child.name + "\");\n" );

   oLog.info( "Parse step#" + pageIndx );

   // Too many steps for one activity: chain to a continuation activity
   if( pageIndx >= 20 )
   {
    // On a slot number of 20 or more, this child's step is turned into a call to the next ParseN,
    // and the finished page is saved and recorded. The child itself is then written as step 1 of
    // the new page. With 25 plain children, children 1-19 fill Parse1 steps 1-19, step 20 calls
    // Parse2, and children 20-25 fill Parse2 steps 1-6.
    rpskeys.add( new RPSKey( className, activityName ));

    // Pre-increment, so Parse1 chains to Parse2, Parse2 to Parse3, and so on.
    activityName = "Parse" + ++sindx;
    
    parseRuleWriter.write( "step.putString(\"pyStepsActivityName\", \"Apply-Parse-Structured\");\n" );
    parseRuleWriter.write( "param = step.getPage(\"pyStepsCallParams\");\n" );
    parseRuleWriter.write( "param.putString(\"RecordType\", \"" + activityName + "\");\n\n" );

    parseRuleWriter.write( "keys = new HashStringMap();\n" );
    parseRuleWriter.write( "keys.put( \"pxObjClass\", \"Rule-Obj-Activity\" );\n" );
    parseRuleWriter.write( "keys.put( \"pyClassName\", \"Rule-\" );\n" );
    parseRuleWriter.write( "keys.put( \"pyActivityName\", \"Save\" );\n" );
    // Runs the Save activity named in the keys on the finished page before the variable is reused
    // for the next page.
    parseRuleWriter.write( "tools.doActivity( keys, page, null );\n\n" );

    parseRuleWriter.write( "page = tools.createPage(\"Rule-Parse-Structured\", null);\n" );
    parseRuleWriter.write( "tools.applyModel(page, null, \"pyDefault\");\n" );
    parseRuleWriter.write( "page.putString(\"pyClassName\", \"" + className + "\");\n" );
    parseRuleWriter.write( "page.putString(\"pyActivityName\", \"" + activityName + "\");\n" );
    parseRuleWriter.write( "page.putString(\"pyRuleSet\", \"" + ruleSet + "\");\n" );
    parseRuleWriter.write( "page.putString(\"pyRuleSetVersion\", \"" + ruleSetVersion + "\");\n" );
    parseRuleWriter.write( "page.putString(\"pyDescription\", \"Test parse rule generation.\");\n" );
    parseRuleWriter.write( "page.putString(\"pyLabel\", \"Test parse rule generation.\");\n" );
    parseRuleWriter.write( "page.putString(\"pyUsage\", \"Test parse rule generation.\");\n" );
    parseRuleWriter.write( "page.putString(\"pyInputMayStart\", \"true\");\n" );
    parseRuleWriter.write( "page.putString(\"pyAuthenticatedOnly\", \"false\");\n" );
    parseRuleWriter.write( "page.putString(\"pyActivityType\", \"ACTIVITY\");\n" );
    parseRuleWriter.write( "page.putString(\"pyJavaGenerateAPIVersion\", \"03-02\");\n" );
    parseRuleWriter.write( "steps = page.getProperty(\"pySteps\");\n" );

    pageIndx = 1;
    
    parseRuleWriter.write( "step = steps.getPageValue(" + pageIndx + ");\n" );
    parseRuleWriter.write( "step.putString(\"pyStepsDescription\", \"" + child.name + "\");\n" );
   }

   // Repeats from 1 to maxOccurs. For OCCURS 1 TO 10, the generated stop value is 10, and
   // minOccurs is not used here.
   if( child.maxOccurs > 1 )
   {
    parseRuleWriter.write( "repeat = step.getPage(\"pyStepsRepeatDef\");\n" );
    parseRuleWriter.write( "repeat.putString(\"pyStepsRepeatDefHasRepeat\",\"REPEAT\");\n" );
    parseRuleWriter.write( "repeat.putString(\"pyStepsRepeatDefStart\",\"1\");\n" );
    parseRuleWriter.write( "repeat.putString(\"pyStepsRepeatDefStop\",\"" + child.maxOccurs + "\");\n" );
    parseRuleWriter.write( "repeat.putString(\"pyStepsRepeatDefIteration\",\"1\");\n" );
   }

   if( child.nodeType == 1 )
   {
    Field field = (Field)child;
    // Types 0 and 1 both take field.size bytes with Offset 0.
    if( field.type == 0 || field.type == 1  )
    {
     parseRuleWriter.write( "step.putString(\"pyStepsActivityName\", \"Parse-Byte-Pos\");\n" );
     parseRuleWriter.write( "param = step.getPage(\"pyStepsCallParams\");\n" );
     parseRuleWriter.write( "param.putString(\"Length\", \"" + field.size + "\");\n" );
     parseRuleWriter.write( "param.putString(\"Offset\", \"0\");\n" );
     // A repeated field appends one list element per iteration through the (<APPEND>) suffix.
     if( child.maxOccurs > 1 )
      parseRuleWriter.write( "param.putString(\"TargetProperty\", \"." + child.name + "(<APPEND>)\");\n\n" );
     else
      parseRuleWriter.write( "param.putString(\"TargetProperty\", \"." + child.name + "\");\n\n" );
    }
    else if( field.type == 2 ) // Packed decimal number
    {
     parseRuleWriter.write( "step.putString(\"pyStepsActivityName\", \"Parse-Packed-Decimal\");\n" );
     parseRuleWriter.write( "param = step.getPage(\"pyStepsCallParams\");\n" );
     parseRuleWriter.write( "param.putString(\"Digits\", \"" + field.size + "\");\n" );
     parseRuleWriter.write( "param.putString(\"ImpliedDecimals\", \"" + field.decimals + "\");\n" );
     if( child.maxOccurs > 1 )
      parseRuleWriter.write( "param.putString(\"TargetProperty\", \"." + child.name + "(<APPEND>)\");\n\n" );
     else
      parseRuleWriter.write( "param.putString(\"TargetProperty\", \"." + child.name + "\");\n\n" );

     // Extra Java step that strips a leading '+' sign from the parsed value
     pageIndx++;
     parseRuleWriter.write( "step = steps.getPageValue(" + pageIndx + ");\n" );
     parseRuleWriter.write( "step.putString(\"pyStepsDescription\", \"" + field.name + "\");\n" );
     parseRuleWriter.write( "step.putString(\"pyStepsActivityName\", \"Java\");\n" );
     // The emitted line is a Java string literal holding Java source, so quotes inside that source
     // are written as escaped quotes. The code drops everything up to and including the first '+',
     // so "+123" becomes "123"; a value without '+' stays as it is.
     parseRuleWriter.write( "step.putString(\"pyStepsJavaSource\", \"" +
                            "String " + field.name + " = myStepPage.getString(\\\"" + field.name + "\\\"); " +
                            "int pos = " + field.name + ".indexOf('+'); " +
                            "if( pos != -1 ) { myStepPage.putString(\\\"" + field.name + "\\\", " + field.name + ".substring(pos+1)); }\");\n\n");
    }
    else if( field.type == 3 )  // Binary number
    {
     parseRuleWriter.write( "step.putString(\"pyStepsActivityName\", \"Parse-Fixed-Binary\");\n" );
     parseRuleWriter.write( "param = step.getPage(\"pyStepsCallParams\");\n" );
     // Binary fields take 2, 4 or 8 bytes depending on the declared number of digits.
     parseRuleWriter.write( "param.putString(\"Bytes\", \"" + (field.size <= 4 ? 2 : field.size <= 9 ? 4 : 8) + "\");\n" );
     parseRuleWriter.write( "param.putString(\"LittleEndian\", \"\");\n" );

     if( child.maxOccurs > 1 )
      parseRuleWriter.write( "param.putString(\"TargetProperty\", \"." + child.name + "(<APPEND>)\");\n\n" );
     else
      parseRuleWriter.write( "param.putString(\"TargetProperty\", \"." + child.name + "\");\n\n" );
    }
   }
   else if( child.nodeType == 0 )
   {
    // A child group becomes a call to "Branch" + n, where bindx is pre-incremented so the first is
    // Branch1.
    parseRuleWriter.write( "step.putString(\"pyStepsActivityName\", \"Apply-Parse-Structured\");\n" );
    parseRuleWriter.write( "param = step.getPage(\"pyStepsCallParams\");\n" );

    parseRuleWriter.write( "param.putString(\"RecordType\", \"Branch"+ ++bindx + "\");\n\n" );

    // The branch rule is written right in the middle of this page's steps. It uses its own branch,
    // bsteps and bstep variables, so page and steps still hold for the children that follow.
    writeOneBranchRule( node, child, bindx );
   }
  }

  // Saves the last page of the chain, the only page in it when no split occurred.
  parseRuleWriter.write( "keys = new HashStringMap();\n" );
  parseRuleWriter.write( "keys.put( \"pxObjClass\", \"Rule-Obj-Activity\" );\n" );
  parseRuleWriter.write( "keys.put( \"pyClassName\", \"Rule-\" );\n" );
  parseRuleWriter.write( "keys.put( \"pyActivityName\", \"Save\" );\n" );
  parseRuleWriter.write( "tools.doActivity( keys, page, null );\n\n" );

  // Records the final activity, which is ParseN rather than Parse1 after any split.
  rpskeys.add( new RPSKey( className, activityName ));
 }

 /**
  * Builds a three-step activity under the parent group's class. Step 1 sets the target property,
  * appending an element when it repeats. Step 2 puts parseState on the target page, or on its last
  * element when it repeats. Step 3 applies Parse1 there, the name writeOneParseRule gives the
  * first activity of every group.
  */
 private void writeOneBranchRule(Node source, Node target, int indx) throws IOException
 {
  String className = classPrefix + source.name;
  String activity = "Branch" + indx;

  parseRuleWriter.write( "branch = tools.createPage(\"Rule-Parse-Structured\", null);\n" );
  parseRuleWriter.write( "tools.applyModel(branch, null, \"pyDefault\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyClassName\", \"" + className + "\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyActivityName\", \"" + activity + "\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyRuleSet\", \"" + ruleSet + "\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyRuleSetVersion\", \"" + ruleSetVersion+ "\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyDescription\", \"Test parse rule generation.\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyLabel\", \"Test parse rule generation.\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyUsage\", \"Test parse rule generation.\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyInputMayStart\", \"true\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyAuthenticatedOnly\", \"false\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyActivityType\", \"ACTIVITY\");\n" );
  parseRuleWriter.write( "branch.putString(\"pyJavaGenerateAPIVersion\", \"03-02\");\n" );

  parseRuleWriter.write( "bsteps = branch.getProperty(\"pySteps\");\n" );
  parseRuleWriter.write( "bstep = bsteps.getPageValue(1);\n" );
  parseRuleWriter.write( "bstep.putString(\"pyStepsActivityName\", \"Property-Set\");\n" );
  parseRuleWriter.write( "paramArray = bstep.getProperty(\"pyParamArray\");\n" );
  parseRuleWriter.write( "param = paramArray.getPageValue(1);\n" );
  if( target.maxOccurs > 1 )
   parseRuleWriter.write( "param.putString(\"PropertiesName\",\"." + target.name + "(<APPEND>)\");\n" );
  else
   parseRuleWriter.write( "param.putString(\"PropertiesName\",\"." + target.name + "\");\n" );

  parseRuleWriter.write( "bstep = bsteps.getPageValue(2);\n" );
  parseRuleWriter.write( "bstep.putString(\"pyStepsActivityName\", \"Java\");\n" );
  if( target.maxOccurs > 1 )
   parseRuleWriter.write( "bstep.putString(\"pyStepsObjectName\", \"." + target.name + "(<LAST>)\");\n" );
  else
   parseRuleWriter.write( "bstep.putString(\"pyStepsObjectName\", \"." + target.name + "\");\n" );
  parseRuleWriter.write( "bstep.putString(\"pyStepsJavaSource\", \"myStepPage.putObject(\\\"pyParseState\\\", parseState);\");\n" );

  parseRuleWriter.write( "bstep = bsteps.getPageValue(3);\n" );
  parseRuleWriter.write( "bstep.putString(\"pyStepsActivityName\", \"Apply-Parse-Structured\");\n" );
  if( target.maxOccurs > 1 )
   parseRuleWriter.write( "bstep.putString(\"pyStepsObjectName\", \"." + target.name + "(<LAST>)\");\n" );
  else
   parseRuleWriter.write( "bstep.putString(\"pyStepsObjectName\", \"." + target.name + "\");\n" );
  parseRuleWriter.write( "param = bstep.getPage(\"pyStepsCallParams\");\n" );
  parseRuleWriter.write( "param.putString(\"RecordType\", \"Parse1\");\n" );

  parseRuleWriter.write( "keys = new HashStringMap();\n" );
  parseRuleWriter.write( "keys.put( \"pxObjClass\", \"Rule-Obj-Activity\" );\n" );
  parseRuleWriter.write( "keys.put( \"pyClassName\", \"Rule-\" );\n" );
  parseRuleWriter.write( "keys.put( \"pyActivityName\", \"Save\" );\n" );
  parseRuleWriter.write( "tools.doActivity( keys, branch, null );\n\n" );

  // Recorded so the cleanup script deletes branch activities too.
  rpskeys.add( new RPSKey( className, activity ));
 }

 /**
  * Logs each node with one tab per depth level, preceded by its getType() value, then recurses
  * into its children.
  */
 private void showStructure( Node node, int depth )
 {
  StringBuffer tabs = new StringBuffer();
  for( int indx = 0; indx < depth; indx++ )
   tabs.append("\t");

  oLog.debug( node.getType() + ":" + tabs.toString() + node.level + " " + node.name );

  if( node.children  != null )
  {
   for( int indx = 0; indx < node.children.size(); indx++ )
    showStructure( (Node)node.children.elementAt(indx), depth+1 );
  }
 }

 /**
  * An equal level makes a sibling and a higher level makes a child. A lower level walks up the
  * previous node's ancestors until one of them fits. For 01 A, 05 B, 10 C, 05 D, D goes from C up
  * to B and becomes B's sibling under A. For 01 A, 05 B, 10 C, 07 D, D stops at B and becomes its
  * child.
  */
 private void attachNode( Node currNode, Node prevNode )
 {
  if( prevNode.level == currNode.level )
  {
   currNode.parent = prevNode.parent;
   prevNode.parent.addChild(currNode);
  }
  else if( prevNode.level < currNode.level )
  {
   currNode.parent = prevNode;
   prevNode.addChild(currNode);
  }
  else
  {
   attachNode( currNode, prevNode.parent );
  }
 }

 /**
  * Runs a state machine over whitespace-separated tokens. It reads the level and the name, then
  * one clause chosen by its leading keyword, and returns a Group, Field or FieldEdit. Any token
  * left once the state is EXIT falls to the default case and throws.
  */
 private Node parseSentence( String sentence )
 {
  final int LEVEL = 0;
  final int NAME = 1;
  final int KEYWORD = 2;
  final int PIC = 3;
  final int REDEFINES = 4;
  final int OCCURS = 5;
  final int VALUE = 6;
  final int REDEFINED_FIELD = 10;
  final int TIMES = 20;
  final int OCCURS_PIC = 21;
  final int TO = 25;
  final int TO_TIMES = 26;
  final int DEPENDING = 27;
  final int ON = 28;
  final int DEPENDS_ON = 29;
  final int EXIT = -1;

  int state = LEVEL;
  int level = -1;
  int maxOccurs = -1;
  int minOccurs = -1;
  String name = null;
  String redefine = null;
  Node node = null;
  StringTokenizer st = new StringTokenizer( sentence );

  while( st.hasMoreTokens() )
  {
   String token = st.nextToken();
   switch( state )
   {
    // A level that is not a decimal integer throws NumberFormatException.
    case LEVEL: level = Integer.parseInt(token); state = NAME; break;
    case NAME: name = token; state = KEYWORD; break;
    case KEYWORD:
     {
      // Prefix tests, so PIC and PICTURE, REDEFINES, OCCURS and VALUE or VALUES are all accepted.
      if( token.startsWith("PIC") )
       state = PIC;
      else if( token.startsWith("REDEF") )
       state = REDEFINES;
      else if( token.startsWith("OCCUR") )
       state = OCCURS;
      else if( token.startsWith("VALUE") )
       state = VALUE;
      else
       throw new PRRuntimeException( "Sentence structure not recognized: " + sentence );
     }
     break;
    case PIC:
     {
      if( !st.hasMoreTokens() )
      {
       node = new Field(level, name, token );
       state = EXIT;
      }
      else
      {
       String dataType = token;
       // Joins the picture tokens until OCCURS or JUST. "05 A PIC S9(5) COMP-3" gives the type
       // "S9(5) COMP-3". Other trailing clauses, such as VALUE, are folded into the type text as
       // well.
       while( st.hasMoreTokens() && state != OCCURS )
       {
        token = st.nextToken();

        if( token.startsWith("OCCUR") )
        {
         // The field is created before the OCCURS count is read, so the TIMES state keeps this
         // Field instead of making a Group.
         node = new Field(level, name, dataType );
         state = OCCURS;
        }
        else if( token.startsWith("JUST") )
        {
         break;
        }
        else
        {
         dataType = dataType + " " + token;
        }
       }
       if( state != OCCURS )
       {
        node = new Field(level, name, dataType );
        state = EXIT;
       }
      }
     }
     break;
    case REDEFINES:
     {
      // "05 B REDEFINES A" gives a Group. With more tokens, the token after A is dropped and the
      // rest becomes a field type, so "10 B REDEFINES A PIC X(4)" gives a Field of type "X(4)".
      redefine = token;
      if( !st.hasMoreTokens() )
      {
       node = new Group(level, name);
       node.redefine = redefine;
       state = EXIT;
      }
      else
      {
       state = REDEFINED_FIELD;
      }
     }
     break;
    // A fixed count sets both bounds; "OCCURS 3 TIMES" gives minOccurs 3 and maxOccurs 3.
    case OCCURS: maxOccurs = Integer.parseInt(token);minOccurs = maxOccurs;state = TIMES; break;
    // The literal keeps the word after VALUE plus the remaining tokens.
    case VALUE: node = new FieldEdit( level, name, token + " " + drainTokenizer(st) );state = EXIT;break;
    case REDEFINED_FIELD: node = new Field(level, name, drainTokenizer(st) ); node.redefine=redefine;state = EXIT; break;
    case TIMES:
     {
      if( token.equals("TIMES") )
      {
       if( !st.hasMoreTokens() )
       {
        if( node == null )
         node = new Group(level, name);
        node.minOccurs = minOccurs;
        node.maxOccurs = maxOccurs;
        state = EXIT;
       }
       else
       {
        // "05 T OCCURS 3 TIMES PIC X(2)" continues here and requires the next token to begin with
        // PIC.
        state = OCCURS_PIC;
       }
      }
      else if( token.equals("TO") )
      {
       state = TO;
      }
      else
      {
       throw new PRRuntimeException( "Sentence structure not recognized: " + sentence );
      }
     }
     break;
    case OCCURS_PIC:
     {
      if( !token.startsWith("PIC") )
       throw new PRRuntimeException( "Sentence structure not recognized: " + sentence );
      node = new Field(level, name, drainTokenizer(st) );
      node.minOccurs = minOccurs;
      node.maxOccurs = maxOccurs;
      state = EXIT;
     }
     break;
    // In "OCCURS 1 TO 10 TIMES DEPENDING ON CNT", the 1 has already set both bounds, and this
    // replaces the maximum with 10. The result is a Group with min 1, max 10 and dependsOn CNT.
    case TO: maxOccurs = Integer.parseInt(token); state = TO_TIMES; break;
    case TO_TIMES:
     {
      if( token.equals("TIMES") )
      {
       state = DEPENDING;
      }
      else
      {
       throw new PRRuntimeException( "Sentence structure not recognized: " + sentence );
      }
     }
     break;
    case DEPENDING:
     {
      if( token.equals("DEPENDING") )
      {
       state = ON;
      }
      else
      {
       throw new PRRuntimeException( "Sentence structure not recognized: " + sentence );
      }
     }
     break;
    case ON:
     {
      if( token.equals("ON") )
      {
       state = DEPENDS_ON;
      }
      else
      {
       throw new PRRuntimeException( "Sentence structure not recognized: " + sentence );
      }
     }
     break;
    case DEPENDS_ON:
     {
      node = new Group(level, name);
      node.minOccurs = minOccurs;
      node.maxOccurs = maxOccurs;
      node.dependsOn = token;
      if( st.hasMoreTokens() )
      {
       String remainder = drainTokenizer(st);
       if( oLog.isDebugEnabled() )
        oLog.info( remainder + " ignored in occurs clause..." );
      }
      state = EXIT;
     }
     break;
    default:
     {
      throw new PRRuntimeException( "Sentence structure not recognized: " + sentence );
     }
   }
  }

  // Only level and name given: a plain group
  if( state == KEYWORD )
  {
   node = new Group(level, name);
  }
  else
  {
   // A sentence that stops mid-clause throws. "05 A PIC" ends in state PIC, and "05" alone ends in
   // state NAME.
   if( state != EXIT )
    throw new PRRuntimeException( "Sentence structure not recognized: " + sentence );
  }

  return node;
 }

 /**
  * Joins the remaining tokens with single spaces and no trailing space; it returns an empty string
  * when no tokens are left.
  */
 private String drainTokenizer(StringTokenizer st)
 {
  StringBuffer remainder = new StringBuffer();
  
  while( st.hasMoreTokens() )
  {
   remainder.append( st.nextToken() );
   if( st.hasMoreTokens() )
    remainder.append( " " );  
  }

  return remainder.toString();
 }

 /**
  * Writes the root element, then the complex types depth-first. It then closes the writer, so
  * schemaWriter cannot be used again.
  */
 private void writeSchema() throws IOException
 {
  writeSchemaHeader();
  writeElement( rootNode );
  schemaWriter.write("\n");
  writeSchemaComplexType( rootNode );
  writeSchemaTrailer();
  schemaWriter.close();
 }

 /**
  * Leaf nodes and redefining nodes get no type. Redefining children are left out of the sequence,
  * and child groups are recursed after this type is closed.
  */
 private void writeSchemaComplexType( Node node ) throws IOException
 {
  if( node.children.size() == 0 || node.redefine != null ) return;

  writeComplexTypeHeader( node.name );
  for(int indx = 0; indx < node.children.size(); indx++ )
  {
   Node child = (Node)node.children.elementAt( indx );
   if( child.redefine != null ) continue;
   writeElement( child );
  }
  writeComplexTypeTrailer();
  for(int indx = 0; indx < node.children.size(); indx++ )
  {
   Node child = (Node)node.children.elementAt( indx );
   if( child.nodeType == 0 )
   {
    writeSchemaComplexType( child );
   }
  }
 }
 
 private void writeElement( Node node ) throws IOException
 {   
  // Node type 2 (edit fields) has no schema element
  if( node.nodeType == 2 ) return;
  
  schemaWriter.write("<xsd:element name=\"");
  schemaWriter.write(node.name);
  schemaWriter.write("\"");
  // Only OCCURS nodes have bounds other than -1, so the other elements get no occurrence
  // attributes.
  if( node.minOccurs != -1 )
  {
   schemaWriter.write("\tminOccurs=\"");
   schemaWriter.write(Integer.toString(node.minOccurs));
   schemaWriter.write("\"");
  }
  if( node.maxOccurs != -1 )
  {
   schemaWriter.write("\tmaxOccurs=\"");
   schemaWriter.write(Integer.toString(node.maxOccurs));
   schemaWriter.write("\"");
  }
  schemaWriter.write("\ttype=\"");
  if( node.nodeType == 0 )
  {
   // Refers to the complexType of the same name that writeSchemaComplexType emits.
   schemaWriter.write("tns:");
   schemaWriter.write(node.name);
  }
  else
  {
   // Type 0 maps to string, 1 to integer, and 2 to integer with no decimals or double otherwise.
   // Any other type code, such as 3, maps to integer.
   if( ((Field)node).type == 0 )
    schemaWriter.write("xsd:string");
   else if( ((Field)node).type == 1 )
    schemaWriter.write("xsd:integer");
   else if( ((Field)node).type == 2 )
   {
    if( ((Field)node).decimals == 0 )
     schemaWriter.write("xsd:integer");
    else
     schemaWriter.write("xsd:double");
   }
   else
    schemaWriter.write("xsd:integer");
  }
  schemaWriter.write("\"/>\n");
 }

 private void writeSchemaHeader() throws IOException
 {
  schemaWriter.write("<xsd:schema \n");
  // The target namespace and the tns prefix use the same URI, so tns: type references resolve
  // within this schema.
  schemaWriter.write(" targetNamespace=\"myNamespaceURI\"\n");
  schemaWriter.write(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n");
  schemaWriter.write(" xmlns:tns=\"myNamespaceURI\">\n\n");
 }

 private void writeSchemaTrailer() throws IOException
 {
  schemaWriter.write("</xsd:schema>\n");
 }

 private void writeComplexTypeHeader( String name ) throws IOException
 {
  schemaWriter.write("<xsd:complexType name=\"");
  schemaWriter.write(name);
  schemaWriter.write("\">\n");
  schemaWriter.write("<xsd:sequence>\n");
 }

 private void writeComplexTypeTrailer() throws IOException
 {
  schemaWriter.write("</xsd:sequence>\n");
  schemaWriter.write("</xsd:complexType>\n\n");
 }

 private StringBuffer nextSentence() throws IOException
 {
  // A period outside quotes that is followed by whitespace ends a sentence, and end of input yields
  // an empty buffer, which is what stops the loop in transform().
  StringBuffer sentence = new StringBuffer();
  // noise stays true until the first kept character. Leading whitespace is dropped, and a '*' seen
  // then discards the rest of its line as a comment.
  boolean noise = true;
  boolean ignoreWhitespace=false;
  int quote = 0;
  int ch = inputReader.read();
  while( ch != -1 )
  {
   if( ch == '.' && quote == 0 )
   {
    // Reads one character ahead. "9.99" keeps its period, and the continue then handles the
    // character already read.
    ch = inputReader.read();
    if( ch == -1 || Character.isWhitespace((char)ch) )
     break;
    sentence.append( '.' );
    ignoreWhitespace = false;
    noise = false;
    continue;
   }
   if( noise && ch == '*' ) // Comments
   {
    ch = inputReader.read();
    while( ch != -1 && ch != '\n' )
    {
     ch = inputReader.read();
    }
   }
   else if( !noise || !Character.isWhitespace((char)ch) )
   {
    // Tabs and line breaks are ISO control characters and are dropped rather than turned into
    // spaces. Only spaces separate tokens, and a run of spaces collapses to one.
    if( !Character.isISOControl((char)ch) )
    {
     if( Character.isWhitespace((char)ch) )
     {
      if( !ignoreWhitespace )
      {
       sentence.append( (char)ch );
       ignoreWhitespace = true;
      }
     }
     else
     {
      sentence.append( (char)ch );
      ignoreWhitespace=false;
      // A quote closes only on the same character that opened it, so a period inside "a.b" or
      // 'a.b' does not end the sentence.
      if( quote == 0 && ( ch == '"' || ch == '\'' ) )
       quote = ch;
      else if( ch == quote )
       quote = 0;
     }
     noise = false;
    }
   }
   ch = inputReader.read();
  }

  return sentence;
 }

 /**
  * Converts the copybook configured under one fixed schema name. Any exception, including a parse
  * error, is logged and not rethrown.
  */
 public static void main( String args[] )
 {
  try
  {
   CobolCopybook2Schema ccb2schema = new CobolCopybook2Schema( "yretpe" );
   ccb2schema.transform();
   oLog.info( "Done." );
  }
  catch( Exception ex )
  {
   oLog.error( "", ex );
  }
 }

 /**
  * Pairs a generated rule's class name with its activity name so the cleanup script can address
  * that rule.
  */
 class RPSKey
 {
  RPSKey( String clazz, String activity )
  {
   this.clazz = clazz;
   this.activity = activity;
  }
  
  public String clazz;
  public String activity;
 }
}
