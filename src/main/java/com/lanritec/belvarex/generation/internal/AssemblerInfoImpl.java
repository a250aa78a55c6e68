/*
 * Builds, once in the constructor, a comma-joined manifest of fixed assembler name:version
 * entries, optionally extended by two bootstrap properties, and derives a version hash from the
 * manifest's String.hashCode. A third bootstrap property can replace that hash outright if it
 * parses as an int, but it is never added to the manifest. Both results are kept in final fields,
 * so the getters only return stored values and nothing is recomputed after construction.
 */
package com.lanritec.belvarex.generation.internal;

import com.lanritec.belvarex.generation.external.AssemblerInfo;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.ModuleVersion;

/** Implementation of AssemblerInfo.
 * Lists the assemblers and their versions, and derives a version hash from them.
 */
public class AssemblerInfoImpl implements AssemblerInfo
{
  /**
   * The Class Version string.
   */
  private static final String VERSION = ModuleVersion.register("$Id: AssemblerInfoImpl.java 205126 2016-07-25 15:34:56Z DevUserFour $");

  /**
   * Assembler names and versions; joined into the version manifest.
   */
  private final String[] mAssemblerVersionArray = {
          "ActivityAssembler:8.5" ,
          "RuleObjValidateAssembler:7.2",
          "AppRuleAssembler:7.1.7.2",
          "EditInputAssembler:6.1",
          "EditValidateAssembler:6.1.1",
          "InferAssembler:6.1",
          "MapCOBOLAssembler:6.1",
          "ModelAssembler:8.4.6",
          "ParseXMLAssembler:8.4.1.1",
          "ParseXmlObjectWrapperAssembler:7.3.1",
          "PropertyAliasAssembler:6.1",
          "RuleCollectionAssembler:6.4",
          "RuleDeclareConstraintsAssembler:6.1",
          "RuleDeclareExpressionsAssembler:8.5.0.2",
          "RuleDeclareOnChangeAssembler:6.2",
          "RuleDeclareWhenAssembler:6.1",
          "RuleObjValidateAssembler:7.1",
          "RuleDeclareDecisionTree:8.4.0.1",
          "RuleDeclareDecisionTable:8.4",
          "RuleScriptAntAssembler:6.2",
          "StreamBuilderAssembler:8.4.0",
          "ControlAssemblerForVTable:8.4.0.0",
          "AssemblyStreamSupport/AutoStreamRuntimeImpl:6.2.10",
          "TransformAssembler:6.1",
          "WhenAssembler:7.5.0",
          "DataTransformAssembler:8.4.0",
          "AliasFunctionAssembler:7.2",
          "AssociationAssembler:7.1",
          "RuleAdminExtractAssembler:7.1",
          "ExpressionParser:8.4.2",
          "TranslatorOptions:7.1.1",
          "WhenParser:8.4",
          "FUACacheObject:7.1.2",
          "ReferenceTagHandler:6.1.3",
          "IncludeTagHandler:6.1.1",
          "LibraryUtil:8.1",
          "LogHelper:6.3.1",
          "StageAssembler:7.3.4",
          "RuleTestUnitCaseAssembler:7.1.8",
          "NavigationAssembler:8.4.1"
  };

  /**
   * Hash of the version manifest, unless overridden by a bootstrap property.
   *
   * Set final so it can be assigned at construction and safely accessed
   * without synchronization.
   */
   private final String mVersionHash;

   /**
    * Lists out each component of the version hash.
    */
   private final String mVersionManifest;



   /**
    * Constructor prepares manifest, etc.
    *
    */
    public AssemblerInfoImpl(){
      // The list of assemblers, comma separated with no spaces.
      final StringBuffer mVersionHashStrBuild = new StringBuffer();

      // The first entry is written bare and each later one is preceded by a comma, so entries A
      // and B give "A,B" with no leading or trailing comma; the guard keeps an empty array from
      // failing on index 0.
      if(mAssemblerVersionArray.length > 0)
      {
        mVersionHashStrBuild.append(mAssemblerVersionArray[0]);
        for(int i = 1; i < mAssemblerVersionArray.length; ++i) {
          mVersionHashStrBuild.append(',');
          mVersionHashStrBuild.append(mAssemblerVersionArray[i]);
        }
      }

      // bootstrap property com.lanritec.belvarex.generation.rufruntimeresolution changes the manifest
      String rufruntimeresolution = PRBootstrapDataSource.getBootstrapProperties().getProperty("com.lanritec.belvarex.generation.rufruntimeresolution");
      // Only null is skipped, so a property set to an empty string still appends the key with
      // nothing after the colon and so still changes the manifest.
      if (rufruntimeresolution != null)
      {
        // The key is appended along with the value, so the manifest records why the hash differs,
        // not just a bare value.
        mVersionHashStrBuild.append(",com.lanritec.belvarex.generation.rufruntimeresolution:").append(rufruntimeresolution);
        System.err.println("WARN: Overriding version hash - com.lanritec.belvarex.generation.rufruntimeresolution: " + rufruntimeresolution);
      }

      // bootstrap property com.lanritec.belvarex.generation.parseroverride changes the manifest
      String overrideParser = PRBootstrapDataSource.getBootstrapProperties().getProperty("com.lanritec.belvarex.generation.parseroverride");
      // Checked after rufruntimeresolution, so when both are set their entries always appear in
      // this order and the same settings give the same manifest and hash.
      if (overrideParser != null)
      {
        mVersionHashStrBuild.append(",com.lanritec.belvarex.generation.parseroverride:").append(overrideParser);
        System.err.println("WARN: Overriding version hash - com.lanritec.belvarex.generation.parseroverride: " + overrideParser);
      }


      // Frozen only after both optional entries are appended, so the manifest and the hash derived
      // from it describe the same content.
      mVersionManifest = mVersionHashStrBuild.toString();

      // String.hashCode depends only on the characters, so identical manifests give identical
      // hashes; the result can be negative, which Integer.toString renders with a leading minus.
      String versionHash = Integer.toString(mVersionManifest.hashCode());

      // This property never enters the manifest; it only swaps the hash, so the manifest still
      // shows the real assembler list.
      String overrideVersionHash = PRBootstrapDataSource.getBootstrapProperties().getProperty("com.lanritec.belvarex.generation.overrideversionhash");
      if(null != overrideVersionHash)
      {
        try {
          // Parsing and re-formatting normalizes the text, so "007" becomes "7" and "+42" becomes
          // "42".
          versionHash=String.valueOf( Integer.parseInt(overrideVersionHash));
          // Printed only after a successful parse, so this warning always means the override took
          // effect.
          System.err.println("WARN: Overriding version hash - com.lanritec.belvarex.generation.overrideversionhash: " + overrideVersionHash);
        }
        catch(NumberFormatException nfe)
        {
          // The computed hash is kept; "abc" or a number beyond int range such as "9999999999"
          // ends up here.
          System.err.println("ERROR: Invalid value for com.lanritec.belvarex.generation.overrideversionhash: " + overrideVersionHash);
        }
      }

      // Assigned once after every branch, so the final field holds either the computed hash or a
      // parsed override.
      mVersionHash = versionHash;
    }

    @Override
    public String getAssemblerVersionHash()
    {
      return mVersionHash;
    }

    @Override
    public String getAssemblerVersionManifest(){
    	return mVersionManifest;
    }

    @Override
    public String[] getAssemblerVersionList()
    {
      return mAssemblerVersionArray;
    }

}
