/*
 * Tests of AppConfigOperation: how it turns the comma-separated appConfig.preferencesPath value
 * into a list of json file attachments, which errors it raises for empty, absent or missing paths,
 * and which operation kind and HTTP method it reports. A final test feeds a mocked successful
 * response to AppConfigOperationHandler and checks the per-system status it parses from the JSON
 * body. Most tests follow one path: build Properties with a server URL and the path key, wrap them
 * in RequestParameters, construct the operation, call validateInputParameters, then read
 * attachments(). The fixture files live under a directory that is wiped and recreated before every
 * test and deleted after it. No leftovers from one test can turn up among another's attachments.
 */
package com.lanritec.belvarex.serviceclient.operation.custom;

import org.apache.commons.io.FileUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.IOperation;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.AppConfigOperationHandler;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.SystemStatus;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Mockito;

public class TestAppConfigOperation
{
    public static final String VERSION = ModuleVersion.register("$Id:$");
    
    private static final String SYSTEM_NAME = "DUMMY";

    private static final String DUMMY_URL = "http://localhost:8080/prweb";
    
    /**
     * Fixture root, assigned in createFolders before every test and removed by deleteFolders after
     * it.
     */
    private File testData = null;
    
    private static final String APPCONFIG_FOLDER = "APPCONFIGTESTDATA";
    
    private static final String JSON_EXT = ".json";
    
    /**
     * Property key the operation reads. Across these tests its value is one path or a
     * comma-separated list mixing json files and directories.
     */
    private static final String PREFERENCES_PATH = "appConfig.preferencesPath";
    
    @Rule
    public ExpectedException exception = ExpectedException.none();
    
    
    @Before
    public void createFolders()
    {
        // A relative path, ./APPCONFIGTESTDATA, so the fixture sits in the current working
        // directory of the test run.
        testData = new File(".".concat(File.separator).concat(APPCONFIG_FOLDER));
        
        // Delete an existing directory
        FileUtils.deleteQuietly(testData);
        
        // The quiet delete just above normally leaves nothing here, so mkdirs gives each test an
        // empty directory.
        if(!testData.exists())
        {
            testData.mkdirs();
        }
    }
    
    @After
    public void deleteFolders()
    {
        // Guards the delete in case the field was never assigned.
        if(testData != null)
        {
            FileUtils.deleteQuietly(testData);
        }
    }
    
    @Test
    public void testValidateInputParams_single_JSON_File() throws InvalidParametersException, IOException
    {
        // Testing single JSON file
        File file = createFile(testData,"jsonFile".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));
        
        // Every test sets the server URL as well, so its absence cannot be why a path check fails.
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        // An absolute path to one json file should produce exactly that one file as the only
        // attachment.
        properties.put(PREFERENCES_PATH,file.getAbsolutePath());
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        operation.validateInputParameters();
        
        List<File> attachments = operation.attachments();
        
        Assert.assertEquals(1,attachments.size());
        // Both sides are compared as absolute paths, so this holds whether the operation keeps the
        // given path form or resolves it.
        Assert.assertEquals(file.getAbsolutePath(), attachments.get(0).getAbsolutePath());
    }
    
    
    @Test
    public void testValidateInputParams_multiple_JSON_Files() throws InvalidParametersException, IOException
    {
        // Testing multiple JSON files
        List<File> expectedFiles = new ArrayList<File>();
        
        // The prefixes jsonFile1 and jsonFile2 keep the names apart even if both timestamps fall
        // in the same millisecond.
        File file = createFile(testData,"jsonFile1".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));
        
        expectedFiles.add(file);
        
        file = createFile(testData,"jsonFile2".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));;
        
        expectedFiles.add(file);
        
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        // With two files this gives something like
        // ./APPCONFIGTESTDATA/jsonFile1<ms>.json,./APPCONFIGTESTDATA/jsonFile2<ms>.json.
        String jsonFilesPath = getDelimitedFiles(expectedFiles);
        
        properties.put(PREFERENCES_PATH,jsonFilesPath);
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        operation.validateInputParameters();
        
        List<File> attachments = operation.attachments();
        
        Assert.assertEquals(2,attachments.size());
        
        // assertFiles checks count and membership only, so the order in which the operation lists
        // attachments does not matter.
        assertFiles(expectedFiles, attachments);
    }

    @Test
    public void testValidateInputParams_single_JSON_Directory() throws InvalidParametersException, IOException
    {
        // Testing single directory with JSON files
        List<File> expectedFiles = new ArrayList<File>();
        
        File directory = new File(testData,"jsonDirectory".concat(String.valueOf(System.currentTimeMillis())));
        
        if(!directory.exists())
        {
            directory.mkdirs();
        }
        
        File file = createFile(directory,"jsonFile1".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));;
        
        expectedFiles.add(file);
        
        file = createFile(directory,"jsonFile2".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));;
        
        expectedFiles.add(file);
        
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        // Only the directory is named. The operation must expand it into the two .json files
        // inside it.
        properties.put(PREFERENCES_PATH,directory.getPath());
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        operation.validateInputParameters();
        
        List<File> attachments = operation.attachments();
        
        Assert.assertEquals(2,attachments.size());
        
        assertFiles(expectedFiles, attachments);
        
    }
    
    @Test
    public void testValidateInputParams_multiple_JSON_Directories() throws InvalidParametersException, IOException
    {
        // Testing multiple directories with JSON files
        List<File> expectedFiles = new ArrayList<File>();
        
        File directory1 = new File(testData,"jsonDirectory1".concat(String.valueOf(System.currentTimeMillis())));
        
        if(!directory1.exists())
        {
            directory1.mkdirs();
        }
        
        File directory2 = new File(testData,"jsonDirectory2".concat(String.valueOf(System.currentTimeMillis())));
        
        if(!directory2.exists())
        {
            directory2.mkdirs();
        }
        
        File file = createFile(directory1,"jsonFile1".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));;
        
        expectedFiles.add(file);
        
        file = createFile(directory1,"jsonFile2".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));;
        
        expectedFiles.add(file);
        
        file = createFile(directory2,"jsonFile3".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));;
        
        expectedFiles.add(file);
        
        file = createFile(directory2,"jsonFile4".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));;
        
        expectedFiles.add(file);
        
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        // Two directories joined by a comma. Each holds two json files, so four attachments are
        // expected.
        String directories = directory1.getPath().concat(",").concat(directory2.getPath());
        
        properties.put(PREFERENCES_PATH,directories);
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        operation.validateInputParameters();
        
        List<File> attachments = operation.attachments();
        
        Assert.assertEquals(4,attachments.size());
        
        assertFiles(expectedFiles, attachments);
        
    }
    
    @Test
    public void testValidateInputParams_both_JSON_FileAndDirectories() throws InvalidParametersException, IOException
    {
        // both files and directories
        List<File> expectedFiles = new ArrayList<File>();
        
        File file = createFile(testData,"jsonFile".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));;
        
        expectedFiles.add(file);
        
        
        File directory = new File(testData,"jsonDirectory".concat(String.valueOf(System.currentTimeMillis())));
        
        if(!directory.exists())
        {
            directory.mkdirs();
        }
        
        File file1 = createFile(directory,"jsonFile1".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));;
        
        expectedFiles.add(file1);
        
        File file2 = createFile(directory,"jsonFile2".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));;
        
        expectedFiles.add(file2);
        
        
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        // A directory and a lone file in one value. The directory's two files plus the lone one
        // give three attachments.
        String inputs = directory.getPath().concat(",").concat(file.getPath());
        
        properties.put(PREFERENCES_PATH,inputs);
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        operation.validateInputParameters();
        
        List<File> attachments = operation.attachments();
        
        Assert.assertEquals(3,attachments.size());
        
        assertFiles(expectedFiles, attachments);
        
    }
    
    @Test
    public void testValidateInputParams_NoJSONFilesResolved() throws InvalidParametersException, IOException
    {
        // both files and directories, none of them JSON
        List<File> expectedFiles = new ArrayList<File>();
        
        // ".concat("txt")" adds no dot, so no file name here ends in .json. The directory and the
        // file both resolve to nothing.
        File file = createFile(testData,"txtFile".concat(String.valueOf(System.currentTimeMillis())).concat("txt"));;
        
        expectedFiles.add(file);
        
        
        File directory = new File(testData,"Directory".concat(String.valueOf(System.currentTimeMillis())));
        
        if(!directory.exists())
        {
            directory.mkdirs();
        }
        
        File file1 = createFile(directory,"txtFile1".concat(String.valueOf(System.currentTimeMillis())).concat("txt"));;
        
        expectedFiles.add(file1);
        
        File file2 = createFile(directory,"txtFile2".concat(String.valueOf(System.currentTimeMillis())).concat("txt"));;
        
        expectedFiles.add(file2);
        
        
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        String inputs = directory.getPath().concat(",").concat(file.getPath());
        
        properties.put(PREFERENCES_PATH,inputs);
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        
        // The rule is armed just before the call because the test ends when the expected exception
        // is thrown.
        exception.expect(InvalidParametersException.class);
        exception.expectMessage("Input files/directories are not valid. Please provide a valid json file or a directory that contains json files.");
        operation.validateInputParameters();
        
        List<File> attachments = operation.attachments();
        
        Assert.assertEquals(0,attachments.size());
    }
    
    @Test
    public void testValidateInputParams_No_Files_Given() throws InvalidParametersException
    {
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        // An empty value gets the same message as a missing key (see
        // testValidateInputParams_Path_Parameter_DoesNotExists).
        String inputs = "";
        
        properties.put(PREFERENCES_PATH,inputs);
        
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        
        exception.expect(InvalidParametersException.class);
        exception.expectMessage("Please provide a valid value to appConfig.preferencesPath");
        operation.validateInputParameters();
        
        List<File> attachments = operation.attachments();
        
        Assert.assertEquals(0,attachments.size());
    }
    
    @Test
    public void testValidateInputParams_Invalid_Path() throws InvalidParametersException
    {
        // A Windows-style path that is expected not to exist. The message must be "Invalid path "
        // followed by the value exactly as given.
        String invalidPath = "C:\\invalidPath";
        
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        properties.put(PREFERENCES_PATH,invalidPath);
        
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        
        exception.expect(InvalidParametersException.class);
        exception.expectMessage("Invalid path ".concat(invalidPath));
        operation.validateInputParameters();
        
        List<File> attachments = operation.attachments();
        
        Assert.assertEquals(0,attachments.size());
    }
    
    @Test
    public void testValidateInputParams_Both_ValidAndInvalid_Paths() throws InvalidParametersException, IOException
    {
        String invalidPath = "C:\\invalidJSON.json";
        
        File file = createFile(testData,"jsonFile".concat(String.valueOf(System.currentTimeMillis())).concat(JSON_EXT));
        
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        // The valid file comes first and the missing one second. The expected message names the
        // missing entry, so one bad entry fails the whole validation even though another resolves.
        String paths = file.getPath().concat(",").concat(invalidPath);
                
        properties.put(PREFERENCES_PATH,paths);
        
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        
        exception.expect(InvalidParametersException.class);
        exception.expectMessage("Invalid path ".concat(invalidPath));
        operation.validateInputParameters();
    }
    
    @Test
    public void testValidateInputParams_Path_Parameter_DoesNotExists() throws InvalidParametersException
    {
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        // The path key is not set at all here, unlike the empty-string case.
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        
        exception.expect(InvalidParametersException.class);
        exception.expectMessage("Please provide a valid value to appConfig.preferencesPath");
        operation.validateInputParameters();
    }
    
    @Test
    public void testGetOperation()
    {
        // No preferences path is set. getOperation and httpMethodType are read without calling
        // validateInputParameters, so validation does not have to succeed for them.
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        
        Assert.assertEquals(PRPCOperation.APPCONFIG, operation.getOperation());
    }
    
    @Test
    public void testHttpMethodType()
    {
        Properties properties = new Properties();
        properties.put("pega.rest.server.url",DUMMY_URL);
        
        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);
        
        AppConfigOperation operation = new AppConfigOperation(requestParams);
        
        Assert.assertEquals(HttpMethod.POST, operation.httpMethodType());
    }
    
    @Test
    public void testAppConfigOperationHandler_status() throws IOException
    {
        // A successful response whose job status reports a failure
        String responseMessage = "{\"pxCreateDateTime\":\"2016-07-11T08:36:37.496Z\",\"pxCreateOperator\":\"testuser\",\"pxCreateOpName\":\"testuser\",\"pxCreateSystemID\":\"pega\",\"pxInsName\":\"APPCONFIG-1\",\"pxObjClass\":\"Log-PegaRemoteManagement-AppConfig\",\"pxSaveDateTime\":\"2016-07-11T08:36:37.903Z\",\"pxUpdateDateTime\":\"2016-07-11T08:36:37.999Z\",\"pxUpdateOpName\":\"testuser\",\"pyErrorMsg\":\"No JSON files found to apply!\",\"pyJobID\":\"APPCONFIG-1\",\"pyLabel\":\"APPCONFIG-1\",\"pyStatusCode\":\"FAILED\",\"pzInsKey\":\"LOG-PEGAREMOTEMANAGEMENT-AppConfig APPCONFIG-1\"}";
        
        // This file is handed to the handler as the response's attachment list. No assertion
        // checks what the handler does with it.
        File file = createFile(testData,"logFile".concat(String.valueOf(System.currentTimeMillis())).concat(".log"));
        
        List<File> attachments = new ArrayList<File>();
        attachments.add(file);
        
        // The handler is given "build/logs" as its only constructor argument.
        AppConfigOperationHandler handler = new AppConfigOperationHandler("build/logs");
        
        List<IResponse> responses = new ArrayList<IResponse>();
        
        IResponse response = Mockito.mock(IResponse.class);
        
        Mockito.when(response.getSystemName()).thenReturn(SYSTEM_NAME);
        // isSuccess is true while the body's pyStatusCode is FAILED. The assertions below show the
        // reported status comes from the body, not from this flag.
        Mockito.when(response.isSuccess()).thenReturn(true);
        Mockito.when(response.getResponseAsString()).thenReturn(responseMessage);
        // Together with the operation's "json" response type, this marks the body as JSON for the
        // handler.
        Mockito.when(response.getResponseStringMimeType()).thenReturn("application/json");
        
        IOperation operation = Mockito.mock(IOperation.class);
        
        // The mocked operation is returned from response.getOperation below, so the handler sees
        // an APPCONFIG response of type json.
        Mockito.when(operation.getOperation()).thenReturn(PRPCOperation.APPCONFIG);
        Mockito.when(operation.responseType()).thenReturn("json");
        
        Mockito.when(response.getOperation()).thenReturn(operation);
        Mockito.when(response.getAttachments()).thenReturn(attachments);
        
        responses.add(response);
        
        // The result is keyed by the name from response.getSystemName.
        Map<String, SystemStatus> parsedResponses = handler.handleSuccessResponses(responses);
        
        // The job id, error message and status match the body's pyJobID, pyErrorMsg and
        // pyStatusCode fields.
        Assert.assertEquals("APPCONFIG-1", parsedResponses.get(SYSTEM_NAME).getJobId());
        Assert.assertEquals("No JSON files found to apply!", parsedResponses.get(SYSTEM_NAME).getErrorMessage());
        Assert.assertEquals("FAILED", parsedResponses.get(SYSTEM_NAME).getStatus());
    }
    
    /**
     * Asserts the attachments
     * 
     * @param expectedAttachments {@link List} of {@link File} of attachments when sent a request
     * @param actualAttachments {@link List} of {@link File} of attachments obtained when building send a request
     */
    private void assertAttachments(List<File> expectedAttachments, List<File> actualAttachments)
    {
        Assert.assertEquals(expectedAttachments.size(), actualAttachments.size());
        
        for(File actualAttachment : actualAttachments)
        {
            Assert.assertTrue(expectedAttachments.contains(actualAttachment));
        }
    }
    
    /**
     * Creates the file
     * 
     * @param parent parent {@link File}
     * @param name name of to be created as a child to the {@link File}
     * @return {@link File} instance of newly created file
     * @throws IOException throws exception if failed to create a new empty {@link File}
     */
    private File createFile(File parent, String name) throws IOException
    {
        // Only builds the path. Nothing touches the disk until the exists check.
        File file = new File(parent, name);
        
        // An existing file is kept unchanged. Because the fixture directory is recreated before
        // every test, the file is normally created here, empty, and is enough for the path checks.
        if(!file.exists())
        {
            file.createNewFile();
        }
        
        return file;
    }
    
    /**
     * Asserts the expected and actual {@link File}'s
     * 
     * @param expectedFiles expected {@link List} of {@link File} for testing
     * @param actualFiles actual {@link List} of {@link File} obtained
     */
    private void assertFiles(List<File> expectedFiles, List<File> actualFiles)
    {
        // Null lists fail with a clear assertion rather than a NullPointerException in the loop.
        Assert.assertNotNull(expectedFiles);
        Assert.assertNotNull(actualFiles);
        // Equal sizes plus every actual file being expected means the two lists hold the same
        // files whenever the actual list has no duplicates.
        Assert.assertEquals(expectedFiles.size(), actualFiles.size());
        
        for(File actualFile : actualFiles)
        {
            // contains relies on File.equals, which compares pathnames and not files on disk. The
            // attachments must therefore use the same path form as the files built in the test.
            Assert.assertTrue(expectedFiles.contains(actualFile));
        }
    }
    
    /**
     * Generates a delimited representation of file paths
     * 
     * @param files {@link List} of {@link File}'s
     * @return String of {@link File} separated by comma (',')
     */
    private String getDelimitedFiles(List<File> files)
    {
        // The files must be non-empty: with none, the buffer stays empty and deleteCharAt(-1)
        // throws.
        StringBuilder builder = new StringBuilder();
        
        for(File file : files)
        {
            builder.append(file.getPath());
            // Each path is followed by a comma, e.g. "a.json,b.json," for two files.
            builder.append(",");
        }
        
        // Drops the trailing comma, turning "a.json,b.json," into "a.json,b.json".
        builder.deleteCharAt(builder.length() - 1);
        
        return builder.toString();
    }
}
