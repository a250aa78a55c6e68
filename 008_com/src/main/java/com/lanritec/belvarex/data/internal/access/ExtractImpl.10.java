package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.monitor.external.PRMonProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExtractImpl implements EngineRunnable, Runnable
{
  private static final LogHelper oLog = new LogHelper(ExtractImpl.class);
  private EngineDatabase mDbImpl = null;    // Database access
  private String mObjTenantName = null;
  private String mRunId = null;
  private Map<String,List<Integer>> mTargetTablesListManifestMap = new HashMap<String,List<Integer>>();
  private Map<String,List<Integer>> mTargetTablesListManifestMap_WO = new HashMap<String,List<Integer>>();
  private ClipboardPage errPage=null;
  private boolean errBool = false;
  private double checkSumWO = 0.0;
  private String checkSumProp = "";
  private boolean bBatchMode = false;
  private static boolean isMT = false;
  private static String zTenantName = "pzTenantName";
  private Map<String, DatabaseConnectionImpl> targetDBConnections = new HashMap<String, DatabaseConnectionImpl>();
  private boolean hasTenantId = false;
  private ExtractCmdLineArgs cmdLineArgs = null;
  private boolean isClearTextWhileExtraction;
  private MockedObjectsProvider mockedObjectsProvider;

  String getTableName(ExtractParameters aParam, IOData aCurNode)
  {
    String tableName = null;

    if (aCurNode.mName.compareToIgnoreCase("@base")==0)
    {
      //The node is the root node
      tableName =  replaceWildcards(aParam.getRootTableName(),aParam);
    }
    else if (aCurNode.mTable.compareTo("") == 0)
    {
      // There is no user-specified table name, build one out of root table name and node name
      tableName = StringUtils.concat(0, aParam.getRootTableName(),"_", aCurNode.mName);
      tableName =  replaceWildcards(tableName,aParam);
    }
    else
    {
      // Explicit table name specified, replace any wildcards in it
      tableName =  replaceWildcards(aCurNode.mTable,aParam);
    }

    // Replace special charcters like '-' with '_'
    tableName = tableName.replace("-","_");
   
    // Replace space character with '_' if any
    tableName = tableName.replace(" ","_");
    
    //Store the updated table name
    aCurNode.mTable = tableName;
    
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Table Name is: "  + tableName);
    }

    return tableName;
  }


  /**
   *Method to get Default schema name for the database.
  */
  private String getDefaultSchemaName(ExtractParameters aParam, boolean isManifestDB)
  {
    String tempSchemaName = null;
    try
    {
        String databaseName = null;
        if (isManifestDB) 
            databaseName = aParam.getManifestDbName();
        else
            databaseName = aParam.getDatabaseName();
        // Get the default schema name for the new Database.
        DatabaseInformationImpl dbInfo   = (DatabaseInformationImpl)mDbImpl.getDBInfo(databaseName);
        tempSchemaName                   = dbInfo.getDefaultSchema();
    }
    catch (DatabaseException e)
    {
        oLog.error("Unable to determine schema name for class " + aParam.getClassName(), e);
    }
    return tempSchemaName;
  }


  private boolean writeRow(ClipboardPage aPage, ExtractParameters aParam, IOData aCurNode, Object aFileWriter, ArrayList aNodes, int aNodeIndex, String aPath)
  {
    NodeData curLevelNode;
    ClipboardProperty curPgList;
    boolean writeProps = true;
    int  listsize;

    aNodeIndex++;

    if (aNodes.size() > aNodeIndex)
    {
      //This property is not at leaf level, we need to iterate
      curLevelNode = (NodeData)aNodes.get(aNodeIndex);

      if (DatabaseUtilsCommonImpl.getInstance().isPageListType(curLevelNode.mType) || DatabaseUtilsCommonImpl.getInstance().isValueListType(curLevelNode.mType))
      {
        //Node is a PageList or ValueList
        aPath = StringUtils.concat(0, aPath,".",curLevelNode.mName);
        curPgList = aPage.getProperty(aPath);
        listsize = curPgList.size();

        if (listsize == 0)
        {
          //Empty List
          return true;
        }

        for(int i=1;i <= listsize;i++)
        {
          //Iterate for members of the list recursively
          String curIterString = Integer.toString(i);
          aPath = StringUtils.concat(0, aPath, "(",curIterString, ")");

          writeProps = writeRow( aPage, aParam, aCurNode, aFileWriter, aNodes, aNodeIndex, aPath);

          if (writeProps == false)
          {
            break;
          }

          int aPathIdx = aPath.lastIndexOf("(");
          aPath = aPath.substring(0,aPathIdx);
        }
        return writeProps;
      }
      else if (DatabaseUtilsCommonImpl.getInstance().isPageGroupType(curLevelNode.mType) || DatabaseUtilsCommonImpl.getInstance().isValueGroupType(curLevelNode.mType))
      {
        //Node is a PageGroup or ValueGroup
        aPath = StringUtils.concat(0, aPath, ".", curLevelNode.mName);

        ClipboardProperty curPgGroup = aPage.getProperty(aPath);
        Iterator grpIter = curPgGroup.iterator();

        if(!grpIter.hasNext())
        {
          //Empty Group
          return true;
        }
        while(grpIter.hasNext() )
        {
          ClipboardProperty grpProp = (ClipboardProperty)grpIter.next();
          String curIterString = grpProp.getName();
          aPath = StringUtils.concat(0, aPath, "(",curIterString, ")");

          writeProps = writeRow(aPage, aParam, aCurNode, aFileWriter, aNodes, aNodeIndex, aPath);
          if (writeProps == false)
          {
            
            break;
          }

          int aPathIdx = aPath.lastIndexOf("(");
          aPath = aPath.substring(0,aPathIdx);
        }
        return writeProps;
      }
      else if (aNodes.size() != aNodeIndex+1 && DatabaseUtilsCommonImpl.getInstance().isPageType(curLevelNode.mType))
      {
        //This is a PageNode that is not the last node
        aPath = StringUtils.concat(0, aPath,".",curLevelNode.mName);
        writeProps = writeRow(aPage, aParam, aCurNode, aFileWriter, aNodes, aNodeIndex, aPath);
        return writeProps;
      }
    }

    // We are at leaf node, process this
    if (writeProps)
    {
      if (aParam.getOutputFormat() == 2)
      {
        //Format is CSV
        return addCSVData(aPage, aCurNode, aPath, (Writer)aFileWriter ,aParam.isIncludeManifest());
      }
      else
      {
        return addDbRow(aPage, aCurNode, aPath, aParam, targetDBConnections.get(aParam.getDatabaseName()));
      }
    }
    else
    {
      return false;
    }
  }


  void writeCSVHeader(IOData aNode)
  {
    //Write the CSV Header for the NOde reached recursively
    String header = "";

    Writer csvFileWriter = aNode.mIOStream;

    Iterator propIter = aNode.mProperties.iterator();

    while(propIter.hasNext())
    {
      PropertyData prop =(PropertyData)propIter.next();

      if (prop.mOutputName.compareTo("") == 0)
      {
        prop.mOutputName = prop.mName;
      }

      header = StringUtils.concat(0, header, prop.mOutputName, cmdLineArgs.getDelimiter());

    }

    int lastindex = header.lastIndexOf(cmdLineArgs.getDelimiter());
    header = (lastindex!=-1)?header.substring(0,lastindex):header;

    header = StringUtils.concat(0, header,"\n");

    try
    {
      getExec().getOSFileUtils().writeFile(csvFileWriter, header);
    }
    catch(IOException e)
    {
      //Only log the error
      oLog.error("Could not write csv header : ",e);
    }
  }



  boolean addCSVData(ClipboardPage aPage, IOData aNode, String aPath, Writer aFileWriter, boolean includeManifest)
  {
    //Generate the row for the node reached recursively
    Iterator propIter = aNode.mProperties.iterator();
    int nodeLevel;
    String data = "";
    Boolean writeRow = false;

    while(propIter.hasNext())
    {
      PropertyData prop = (PropertyData)propIter.next();
      ClipboardProperty cp = null;
      String itemName = prop.mName;
      nodeLevel = prop.mNodeLevel;
      boolean isBooleanProp = false;
      boolean isDateTimeProp = false;
      boolean isEncryptedProp = false;

      if (nodeLevel !=0)
      {
        //Property is not a root node property
        if(prop.mGenerated)
        {
          //Generated column
          data = ExtractCommonUtils.getGenPropertyData(data,aPath,nodeLevel,false, cmdLineArgs.getDelimiter());
        }
        else
        {
          //Database column
          if(prop.mIsPageProp)
          {
            //Property is page property
            itemName = StringUtils.concat(0, aPath,".",prop.mNodeName,itemName);
          }
          else
          {
            if (aPath.compareTo("") != 0)
            {
              itemName = StringUtils.concat(0, aPath,".",itemName);
              //Value lists and groups are read from the path itself
              if (DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(prop.mType))
              {
                itemName = aPath;
              }
            }
          }

          String colData = "";
          if (!itemName.contains(zTenantName))
          {
            cp = aPage.getProperty(itemName);
            isBooleanProp = (cp.getType() == 'S');
            isDateTimeProp = (cp.getType() == 'M');
            isEncryptedProp = ExtractCommonUtils.isPropertyEncrypted(cp);
            if(isEncryptedProp && !allowExtractionOfEncryptedProperty())
            {
              // At this point, there is no need to check for all parent nodes of the property for annotation as it happens in application extract.
              return false;
            }

            if (isClearTextWhileExtraction)
              isEncryptedProp = (cp.getType() == 'H') || isEncryptedProp;
            String value = "";
            if(!StringUtils.isBlank(cp.getStringValue()))
              value = ExtractFormattingUtils.preProcessValue(cp.getStringValue(), isBooleanProp, isDateTimeProp, isEncryptedProp, getCmdLineArgs());
            colData = DatabaseUtilsCommonImpl.quoteAndEscape(value);
          }

          else if (hasTenantId)
          {
            colData = DatabaseUtilsCommonImpl.quoteAndEscape(mObjTenantName);
          }

          if (colData.compareTo("") != 0)
            writeRow = true;

          if (colData.contains(",="))
            colData = colData.replace(",=", ", =");

          data = StringUtils.concat(0, data, colData, cmdLineArgs.getDelimiter());
        }
      }
      else
      {
        //Root node property
        String colData = "";
        if (!itemName.contains(zTenantName))
        {
          cp = aPage.getProperty(itemName);
          isBooleanProp = (cp.getType() == 'S');
          isDateTimeProp = prop.mType.equalsIgnoreCase("DateTime");
          isEncryptedProp = ExtractCommonUtils.isPropertyEncrypted(cp);
          if(isEncryptedProp && !allowExtractionOfEncryptedProperty())
          {
            return false;
          }

          if (isClearTextWhileExtraction)
            isEncryptedProp = (cp.getType() == 'H') || isEncryptedProp;
          String value = "";
          if(!StringUtils.isBlank(cp.getStringValue()))
            value = ExtractFormattingUtils.preProcessValue(cp.getStringValue(), isBooleanProp, isDateTimeProp, isEncryptedProp, getCmdLineArgs());
          colData = DatabaseUtilsCommonImpl.quoteAndEscape(value);
        }
        else if (hasTenantId)
        {
          colData = DatabaseUtilsCommonImpl.quoteAndEscape(mObjTenantName);
        }

        // We should only write the row if only after we write data other than the pzInskey column.
        if ((itemName.compareToIgnoreCase("pzInsKey") != 0) &&
            (colData.compareTo("") != 0))
            writeRow=true;

        if (colData.contains(",="))
          colData = colData.replace(",=", ", =");

        data = StringUtils.concat(0, data, colData, cmdLineArgs.getDelimiter());
      }
     
      if (includeManifest)
      {
        String itemNameWithoutIndex = ExtractCommonUtils.getPropertyReferenceWithoutIndex(itemName);
        if ((!StringUtils.isBlank(checkSumProp)) && (checkSumProp.equalsIgnoreCase(itemNameWithoutIndex)))
        {
          String checkSumVal = aPage.getString(itemName);

          if (!StringUtils.isBlank(checkSumVal))
          {
            checkSumWO+=Double.parseDouble(checkSumVal);
          }
        }
      }
    }

    int lastidx = data.lastIndexOf(cmdLineArgs.getDelimiter());
    data  = (lastidx!=-1)?data.substring(0,lastidx):data;
    data = StringUtils.concat(0, data,"\n");

    //Write csv data to file
    writeFileIfRequired(aNode, aFileWriter, includeManifest, data, writeRow);

    return true;
  }

  /**
   *Method to write data into the file.
  */
  void writeFileIfRequired(IOData aNode, Writer aFileWriter, boolean includeManifest, String data, Boolean writeRow)
  {
    if(writeRow)
    {
      try
      {
        getExec().getOSFileUtils().writeFile(aFileWriter, data);
        if (includeManifest)
        {
          mTargetTablesListManifestMap_WO = getmTargetTablesListManifestMap_wo();
          mTargetTablesListManifestMap = getmTargetTablesListManifestMap();
          ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap, aNode.mTable, isMT, mObjTenantName);
          ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap_WO, aNode.mTable, isMT, mObjTenantName);
        }
      }
      catch (IOException e) 
      {
        oLog.error("Error while adding csv data: ", e);
        if (!errBool) {
          addErrMsg(errPage, "Error while adding csv data", e);
        }
        setMIsError();
      }
    }
  }

  /**
   *Method to get value of this.mTargetTablesListManifestMap.
  */
  Map<String,List<Integer>> getmTargetTablesListManifestMap()
  {
    // In test mode, access data from MockedObjectsProvider interface.
    return isInstanceInJUnitMode() ? mockedObjectsProvider.getmTargetTablesListManifestMap() : mTargetTablesListManifestMap;
  }

  /**
   *Method to get value of this.mTargetTablesListManifestMap_WO
  */
  Map<String,List<Integer>> getmTargetTablesListManifestMap_wo()
  {
    // In test mode, access data from MockedObjectsProvider interface.
    return isInstanceInJUnitMode() ? mockedObjectsProvider.getmTargetTablesListManifestMap_WO() : mTargetTablesListManifestMap_WO;
  }

  boolean addDbRow(ClipboardPage aPage, IOData aNode, String aPath, ExtractParameters aParam, DatabaseConnection aConn)
  {
    List columnList;
    List  valueList;
    List  typeList;

    //Generate the row for the node reached recursively
    Iterator propIter = aNode.mProperties.iterator();
    int nodeLevel;
    columnList = new ArrayList();
    valueList = new ArrayList();
    typeList  = new ArrayList();
    DatabaseInformationImpl DBInfo = null;
    
    try
    {
      DBInfo = (DatabaseInformationImpl)mDbImpl.getDBInfo(aParam.getDatabaseName());
    }
    catch(DatabaseException e)
    {
      oLog.error("Error while getting DBInfo: ", e);
    }

    while(propIter.hasNext())
    {
      PropertyData prop =(PropertyData)propIter.next();
      ClipboardProperty cp = null;
      String itemName = prop.mName;
      nodeLevel = prop.mNodeLevel;

      if (nodeLevel != 0)
      {   //Property is not a root node property
        if( prop.mGenerated)   //Generated column
        {
          // Generated column
          columnList.add(prop.mOutputName);
          typeList.add(prop.mType);

          valueList.add(ExtractCommonUtils.getGenPropertyData(null,aPath,nodeLevel,true, null));
        }
        else   //Database column
        {
          String propertyType = "Text";
          if(prop.mIsPageProp)
          {
            // Property is page property
            itemName = StringUtils.concat(0, aPath,".",prop.mNodeName,itemName);
          }
          else
          {
            if (aPath.compareTo("") != 0)
            {
              itemName = StringUtils.concat(0, aPath,".",itemName);
            }
          }

          //Value lists and groups are read from the path itself
          if (DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(prop.mType))
          {
            itemName = aPath;
            propertyType = "Text";
          }
          else
            propertyType = prop.mType;

          columnList.add(prop.mOutputName);
          String strValue = "";
          boolean isEncrypted = false;
          if (!itemName.contains(zTenantName))
          {
            strValue = aPage.getString(itemName);
            cp = aPage.getProperty(itemName);
            isEncrypted = ExtractCommonUtils.isPropertyEncrypted(cp);
            if(isEncrypted && !allowExtractionOfEncryptedProperty())
            {
              // At this point, there is no need to check for all parent nodes of the property for annotation as it happens in application extract.
              return false;
            }
          }

          if (isClearTextWhileExtraction && !StringUtils.isBlank(strValue) && (isEncrypted || propertyType.equalsIgnoreCase("TextEncrypted") || DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(prop.mType)))
          {
            strValue = ExtractFormattingUtils.decrypt(strValue);
          }
          if (!isClearTextWhileExtraction && isEncrypted && (propertyType.equalsIgnoreCase("Integer") || propertyType.equalsIgnoreCase("Decimal") || propertyType.equalsIgnoreCase("DateTime") || propertyType.equalsIgnoreCase("TrueFalse")))
          {
            //Property is mapped to a non-text column but have encrypted value.
            //Flag the mismatch on the error page.
            errPage.putString("propertyMappingMismatch","true");
            
            return false;
          }

          if (propertyType.equalsIgnoreCase("Text") || propertyType.equalsIgnoreCase("Identifier") || propertyType.equalsIgnoreCase("TextEncrypted")|| propertyType.equalsIgnoreCase("Password"))
          {
            int colLength =  prop.mColumnLength;

            if (colLength == -1)
            {
              //Column length is not known yet, look it up
              colLength = getColumnLength(aNode,prop);
            }

            //Can the property value get truncated
            if ((prop.mColumnType != Types.CLOB) && (strValue.length() > colLength))
            {
              strValue = strValue.substring(0, colLength-1);
              strValue = strValue.concat("+");
            }
          }
          else if (propertyType.equalsIgnoreCase("TrueFalse"))
          {
            //Convert value to 1 or 0 if BOOLEAN not supported

            if (DBInfo.getDatabaseType() == 6)
            {
              if (strValue.equals("true") )
              {
                propertyType = "Integer";
                strValue = "1";
              }
              else if (strValue.equals("false"))
              {
                propertyType = "Integer";
                strValue = "0";
              }
            }
          }
          typeList.add(propertyType);
          if(prop.mOutputName.contains(zTenantName) && hasTenantId)
          {
            valueList.add(mObjTenantName);
          }
          else
          {
            valueList.add(strValue);
          }
        }
      }
      else  // root node property
      {
        //Skip the extract identifier and extract time columns when the table does not have them
        if ((!prop.mOutputName.equals("pxExtractIdentifier") || aNode.bHasRunId || aNode.bHasOldRunId) &&
                (!prop.mOutputName.equals("pxExtractDateTime") || aNode.bHasExtractTimeStamp))
        {
          if (prop.mOutputName.equals("pxExtractIdentifier") && aNode.bHasOldRunId)
          {
            if (aNode.bHasRunId)
            {
              //Table has both columns, also insert the extract identifier itself
              columnList.add(prop.mOutputName);
              typeList.add(prop.mType);
              valueList.add(aPage.getString(itemName));
            }

            // Insert the run id into the RunIdentifier column
            columnList.add("pxRunIdentifier");
          }
          else
          {
            columnList.add(prop.mOutputName);
          }
          
          typeList.add(prop.mType);

          if ((prop.mOutputName.equals("pxExtractIdentifier") && aNode.bHasOldRunId))
          {
            valueList.add(mRunId);
          }
          else
          {
            valueList.add(aPage.getString(itemName));
          }
        }
      }
      
      if (aParam.isIncludeManifest())
      {
        String itemNameWithoutIndex = ExtractCommonUtils.getPropertyReferenceWithoutIndex(itemName);
        if ((!StringUtils.isBlank(checkSumProp)) && (checkSumProp.equalsIgnoreCase(itemNameWithoutIndex)))
        {
          String checkSumVal = aPage.getString(itemName);

          if (!StringUtils.isBlank(checkSumVal))
          {
            checkSumWO+=Double.parseDouble(checkSumVal);
          }
        }
      }
    }

    // Add the row  to be inserted to the batch
    DatabasePreparedStatement insert = aNode.mInsertStmt;

    try
    {
      //Prepare insert statement
      this.fillInStatementFromValList(columnList,valueList,typeList,insert);
    }
    catch(BadTableMappingException btx)
    {
      oLog.error("Bad Table Mapping Exception when writing Row",btx);
      oLog.error("pzInsKey of the failing record due to Bad Table Mapping is: "+aPage.getString(".pzInsKey"));
      return false;
    }
    catch(InvalidValueException ive)
    {
      oLog.error("Invalid Value Exception when writing Row",ive);
      oLog.error("pzInsKey of the failing record due to data type mismatch is: "+aPage.getString(".pzInsKey"));
      return false;
    }
    catch(SQLException e)
    {
      oLog.error("SQL Error occured when creating Insert Statement",e);
      return false;
    }
    if (!bBatchMode)
    {
      if (aParam.isIncludeManifest())
      {
        ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap, aNode.mTable, isMT, mObjTenantName);
        ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap_WO, aNode.mTable, isMT, mObjTenantName);
      }

      return insertRow(aPage, insert);
    }

    try
    {
      if (aParam.isIncludeManifest())
      {
        ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap, aNode.mTable, isMT, mObjTenantName);
        ExtractCommonUtils.incrementInstanceCounts(mTargetTablesListManifestMap_WO, aNode.mTable, isMT, mObjTenantName);
      }
      //This is batch mode insert - add array to batch and return

      insert.addBatch();

      return true;
    }
    catch(SQLException ex)
    {
      addErrMsg(errPage,"Error on adding insert stmt to batch",ex);
      oLog.error("Error on adding insert stmt to batch",ex);

    }

    return false;
  }

  void fillInStatementFromValList(List columnList,List valueList,List typeList, DatabasePreparedStatement insert) throws SQLException, BadTableMappingException
  {
    DatabaseUtilsCommonImpl.getInstance().fillInStatementFromValList(valueList,columnList,typeList,insert);
  }

  private PRExecProvider getExec() {
    return isInstanceInJUnitMode() ? mockedObjectsProvider.getpRExecProvider() : PREngineProvider.getExec();
  }

  private PRMonProvider getMon() {
    return isInstanceInJUnitMode() ? mockedObjectsProvider.getpRMonProvider() : PREngineProvider.getMon();
  }
}
