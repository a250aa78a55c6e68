/*
 * Tests that an ApplyDassOperation, built from RequestParameters whose properties carry a server
 * URL and an updateDASS.filePath value, turns that comma-separated list of files and directories
 * into its attachments during validateInputParameters. It also checks that empty, absent,
 * non-existent or JSON-free paths make validation throw InvalidParametersException with fixed
 * messages. Tests that need files create them under a scratch folder that the @Before method wipes
 * and recreates and the @After method deletes, so that folder is the only state tests share. One
 * test checks the operation's HTTP method, and the last passes a mocked JSON response through
 * ApplyDassOperationHandler and reads back job ID, error message and status by system name.
 */
package com.lanritec.belvarex.serviceclient.operation.custom;

import org.apache.commons.io.FileUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.serviceclient.HttpMethod;
import com.lanritec.belvarex.serviceclient.PRPCOperation;
import com.lanritec.belvarex.serviceclient.RequestParameters;
import com.lanritec.belvarex.serviceclient.exception.InvalidParametersException;
import com.lanritec.belvarex.serviceclient.operation.IOperation;
import com.lanritec.belvarex.serviceclient.operation.handler.custom.ApplyDassOperationHandler;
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

public class TestApplyDassOperation {
    /**
     * Registered once when the class is loaded; no test reads it.
     */
    public static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Passed to every RequestParameters and returned by the mocked response, so the handler test
     * can look up its parsed result under this same key.
     */
    private static final String SYSTEM_NAME = "DUMMY";

    /**
     * Only ever placed under pega.rest.server.url so each RequestParameters carries a server URL.
     */
    private static final String DUMMY_URL = "http://localhost:8080/prweb";

    /**
     * Set by createFolders before each test and used as the parent for all files and directories
     * the tests build.
     */
    private File testData = null;

    /**
     * Resolved against the working directory, so the scratch folder appears wherever the tests are
     * run from.
     */
    private static final String UPDATEDASS_FOLDER = "UPDATEDASSDATA";

    private static final String JSON_EXT = ".json";

    /**
     * Property key from which the operation reads its comma-separated list of files and
     * directories; tests set it to one path, several paths, an empty string, or leave it out.
     */
    private static final String PREFERENCES_PATH = "updateDASS.filePath";

    /**
     * Tests that expect failure call expect and expectMessage before validateInputParameters; once
     * that call throws, the rule matches the exception and message and the test ends there.
     */
    @Rule
    public ExpectedException exception = ExpectedException.none();

    @Before
    public void createFolders() {
        testData = new File("." + File.separator + UPDATEDASS_FOLDER);
        // Deleting first clears anything left by an earlier aborted run, so each test starts with
        // an empty folder before it is recreated.
        FileUtils.deleteQuietly(testData);
        if (!testData.exists()) {
            testData.mkdirs();
        }

    }

    @After
    public void deleteFolders() {
        // Removes the whole tree, including nested directories the tests created, so the next
        // test's createFolders starts clean.
        if (testData != null)
            FileUtils.deleteQuietly(testData);
    }

    @Test
    public void testValidateInputParams_single_JSON_File() throws Exception {

        //File name
        String filePath = "jsonFile" + System.currentTimeMillis() + JSON_EXT;

        File attachedFile = createFile(testData, filePath);

        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);
        // An absolute path is given, and the check below compares absolute paths, so the test
        // holds whether the operation keeps paths relative or absolute.
        properties.put(PREFERENCES_PATH, attachedFile.getAbsolutePath());

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        operation.validateInputParameters();
        List<File> attachments = operation.attachments();
        Assert.assertEquals(1, attachments.size());
        Assert.assertEquals(attachedFile.getAbsolutePath(), attachments.get(0).getAbsolutePath());

    }

    @Test
    public void testValidateInputParams_multiple_JSON_Files() throws Exception {

        List<File> expectedFiles = new ArrayList<>();

        //File name
        String filePath1 = "jsonFile1" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile1 = createFile(testData, filePath1);
        expectedFiles.add(attachedFile1);

        //File name
        String filePath2 = "jsonFile2" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile2 = createFile(testData, filePath2);
        expectedFiles.add(attachedFile2);

        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);
        // Yields "path1,path2", the same delimited form the later tests build by hand.
        properties.put(PREFERENCES_PATH, getDelimitedFiles(expectedFiles));

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        operation.validateInputParameters();

        List<File> attachments = operation.attachments();
        Assert.assertEquals(2, attachments.size());

        // Checks membership rather than position, so the order in which the operation lists its
        // attachments does not matter.
        this.assertFiles(expectedFiles, attachments);

    }

    @Test
    public void testValidateInputParams_single_JSON_Directory() throws Exception {

        List<File> expectedFiles = new ArrayList<>();

        //Temp directory
        String directoryPath = "jsonDirectory" + System.currentTimeMillis();
        File directory = new File(testData, directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        //File name
        String filePath1 = "jsonFile1" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile1 = createFile(directory, filePath1);
        expectedFiles.add(attachedFile1);

        //File name
        String filePath2 = "jsonFile2" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile2 = createFile(directory, filePath2);
        expectedFiles.add(attachedFile2);

        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);
        // Only the directory is named; the two attachments expected below can come only from the
        // .json files found inside it.
        properties.put(PREFERENCES_PATH, directory.getPath());

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        operation.validateInputParameters();

        List<File> attachments = operation.attachments();
        Assert.assertEquals(2, attachments.size());

        this.assertFiles(expectedFiles, attachments);

    }

    @Test
    public void testValidateInputParams_multiple_JSON_Directories() throws Exception {

        List<File> expectedFiles = new ArrayList<>();

        //Temp directory
        String directory1Path = "jsonDirectory1" + System.currentTimeMillis();
        File directory1 = new File(testData, directory1Path);
        if (!directory1.exists()) {
            directory1.mkdirs();
        }

        //Temp directory
        String directory2Path = "jsonDirectory2" + System.currentTimeMillis();
        File directory2 = new File(testData, directory2Path);
        if (!directory2.exists()) {
            directory2.mkdirs();
        }

        //File name
        String filePath1 = "jsonFile1" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile1 = createFile(directory1, filePath1);
        expectedFiles.add(attachedFile1);

        //File name
        String filePath2 = "jsonFile2" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile2 = createFile(directory1, filePath2);
        expectedFiles.add(attachedFile2);

        //File name
        String filePath3 = "jsonFile3" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile3 = createFile(directory2, filePath3);
        expectedFiles.add(attachedFile3);

        //File name
        String filePath4 = "jsonFile4" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile4 = createFile(directory2, filePath4);
        expectedFiles.add(attachedFile4);

        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);
        // Two directories with two .json files each, so 4 attachments are expected in total.
        properties.put(PREFERENCES_PATH, directory1.getPath() + "," + directory2.getPath());

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        operation.validateInputParameters();

        List<File> attachments = operation.attachments();
        Assert.assertEquals(4, attachments.size());

        this.assertFiles(expectedFiles, attachments);

    }

    @Test
    public void testValidateInputParams_both_JSON_FileAndDirectories() throws Exception {

        List<File> expectedFiles = new ArrayList<>();

        //File name
        String filePath = "jsonFile" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile = createFile(testData, filePath);
        expectedFiles.add(attachedFile);

        //Temp directory
        String directoryPath = "jsonDirectory" + System.currentTimeMillis();
        File directory = new File(testData, directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        //File name
        String filePath1 = "jsonFile1" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile1 = createFile(directory, filePath1);
        expectedFiles.add(attachedFile1);

        //File name
        String filePath2 = "jsonFile2" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile2 = createFile(directory, filePath2);
        expectedFiles.add(attachedFile2);

        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);
        // A directory holding two .json files followed by a single .json file expands to 3
        // attachments.
        properties.put(PREFERENCES_PATH, directory.getPath() + "," + attachedFile.getPath());

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        operation.validateInputParameters();

        List<File> attachments = operation.attachments();
        Assert.assertEquals(3, attachments.size());

        this.assertFiles(expectedFiles, attachments);

    }

    @Test
    public void testValidateInputParams_NoJSONFilesResolved() throws Exception {

        List<File> expectedFiles = new ArrayList<>();

        //File name
        String filePath = "txtFile" + System.currentTimeMillis() + "txt";
        File attachedFile = createFile(testData, filePath);
        expectedFiles.add(attachedFile);

        //Temp directory
        String directoryPath = "Directory" + System.currentTimeMillis();
        File directory = new File(testData, directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        //File name
        String filePath1 = "txtFile1" + System.currentTimeMillis() + "txt";
        File attachedFile1 = createFile(directory, filePath1);
        expectedFiles.add(attachedFile1);

        //File name
        String filePath2 = "txtFile2" + System.currentTimeMillis() + "txt";
        File attachedFile2 = createFile(directory, filePath2);
        expectedFiles.add(attachedFile2);

        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);
        // Both entries exist, so validation gets past the path check; failure here comes only from
        // finding no JSON files among them.
        properties.put(PREFERENCES_PATH, directory.getPath() + "," + attachedFile.getPath());

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        exception.expect(InvalidParametersException.class);
        // The message must match the operation's text exactly as written here.
        exception.expectMessage("Input files/directories are not valid. Please provide a valid json file or a directory that contains json files.");

        operation.validateInputParameters();

        List<File> attachments = operation.attachments();
        Assert.assertEquals(0, attachments.size());
    }

    @Test
    public void testValidateInputParams_No_Files_Given() throws InvalidParametersException {

        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);
        // An empty value is expected to fail with the same message as a missing key, as in the
        // test further down.
        properties.put(PREFERENCES_PATH, "");

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        exception.expect(InvalidParametersException.class);
        exception.expectMessage("Please provide a valid value to updateDASS file path");

        operation.validateInputParameters();

        Assert.assertEquals(0, operation.attachments().size());
    }

    @Test
    public void testValidateInputParams_Invalid_Path() throws InvalidParametersException {

        // A path expected not to exist on the test machine; the expected message embeds it
        // verbatim after "Invalid path ".
        String invalidPath = "C:\\invalidPath";

        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);
        properties.put(PREFERENCES_PATH, invalidPath);

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        exception.expect(InvalidParametersException.class);
        exception.expectMessage("Invalid path " + invalidPath);

        operation.validateInputParameters();

        Assert.assertEquals(0, operation.attachments().size());
    }

    @Test
    public void testValidateInputParams_Both_ValidAndInvalid_Paths() throws Exception {

        // The .json extension shows that the name alone is not enough; the path must also exist.
        String invalidPath = "C:\\invalidJSON" + JSON_EXT;

        //File name
        String filePath = "jsonFile" + System.currentTimeMillis() + JSON_EXT;
        File attachedFile = createFile(testData, filePath);

        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);
        // The valid file comes first, yet one bad entry is expected to fail the whole validation
        // with that entry's message.
        properties.put(PREFERENCES_PATH, attachedFile.getPath() + "," + invalidPath);

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        exception.expect(InvalidParametersException.class);
        exception.expectMessage("Invalid path " + invalidPath);
        operation.validateInputParameters();
    }

    @Test
    public void testValidateInputParams_Path_Parameter_DoesNotExists() throws InvalidParametersException {

        // The file-path key is absent altogether, not merely empty.
        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        exception.expect(InvalidParametersException.class);
        exception.expectMessage("Please provide a valid value to updateDASS file path");

        operation.validateInputParameters();
    }

    @Test
    public void testHttpMethodType() {
        Properties properties = new Properties();
        properties.put("pega.rest.server.url", DUMMY_URL);

        RequestParameters requestParams = new RequestParameters(properties, SYSTEM_NAME);

        // No file path is set and validateInputParameters is not called, so the HTTP method is
        // read without any input validation.
        ApplyDassOperation operation = new ApplyDassOperation(requestParams);

        Assert.assertEquals(HttpMethod.POST, operation.httpMethodType());
    }

    @Test
    public void testApplyDassOperationHandler_checkResponse() throws IOException {

        // The values asserted at the end match the pyJobID, pyErrorMsg and pyStatusCode entries in
        // this JSON string.
        String responseMessage = "{\"pxCreateDateTime\":\"2018-05-29T05:57:23.259Z\",\"pxCreateOperator\":\"operator01\",\"pxCreateOpName\":\"operator01\",\"pxCreateSystemID\":\"pega\",\"pxInsName\":\"UPDATEDASSREQUEST-43\",\"pxObjClass\":\"Log-PegaRemoteManagement-DASS\",\"pxSaveDateTime\":\"2018-05-29T05:57:23.415Z\",\"pxUpdateDateTime\":\"2018-05-29T05:57:23.256Z\",\"pxUpdateOpName\":\"operator01\",\"pyErrorMsg\":\"No JSON files found to apply!\",\"pyJobID\":\"UPDATEDASSREQUEST-43\",\"pyLabel\":\"UPDATEDASSREQUEST-43\",\"pyStatusCode\":\"FAILED\",\"pzInsKey\":\"LOG-PEGAREMOTEMANAGEMENT-DASS UPDATEDASSREQUEST-43\"}";

        // Relative path handed to the handler's constructor; no assertion here depends on it.
        String notifyLogfilePath = "build/logs";

        //File name
        String filePath1 = "testFile" + System.currentTimeMillis() + ".txt";
        // A plain .txt file; the handler sees it only through the mocked getAttachments call.
        File testFile = createFile(testData, filePath1);

        List<File> attachments = new ArrayList<File>();
        attachments.add(testFile);

        ApplyDassOperationHandler handler = new ApplyDassOperationHandler(notifyLogfilePath);

        List<IResponse> responses = new ArrayList<IResponse>();

        // Mocks stand in for a successful server reply: system name, success flag, JSON body and
        // MIME type, plus an operation of type UPDATEDASS expecting a json response.
        IResponse response = Mockito.mock(IResponse.class);
        Mockito.when(response.getSystemName()).thenReturn(SYSTEM_NAME);
        Mockito.when(response.isSuccess()).thenReturn(true);
        Mockito.when(response.getResponseAsString()).thenReturn(responseMessage);
        Mockito.when(response.getResponseStringMimeType()).thenReturn("application/json");

        IOperation operation = Mockito.mock(IOperation.class);
        Mockito.when(operation.getOperation()).thenReturn(PRPCOperation.UPDATEDASS);
        Mockito.when(operation.responseType()).thenReturn("json");

        // The response points back at the mocked operation, so the handler can read the operation
        // type and response type from the response alone.
        Mockito.when(response.getOperation()).thenReturn(operation);
        Mockito.when(response.getAttachments()).thenReturn(attachments);
        responses.add(response);

        // The result is a map keyed by system name, so the assertions fetch the DUMMY entry.
        Map<String, SystemStatus> parsedResponses = handler.handleSuccessResponses(responses);

        Assert.assertEquals("UPDATEDASSREQUEST-43", parsedResponses.get(SYSTEM_NAME).getJobId());
        Assert.assertEquals("No JSON files found to apply!", parsedResponses.get(SYSTEM_NAME).getErrorMessage());
        Assert.assertEquals("FAILED", parsedResponses.get(SYSTEM_NAME).getStatus());
    }

    /**
     * Creates an empty file under parent if it is not already there and returns its File either
     * way; the parent directory must exist, otherwise createNewFile throws IOException.
     */
    private File createFile(File parent, String fileName) throws IOException {
        File attachedFile = new File(parent, fileName);
        if (!attachedFile.exists()) {
            attachedFile.createNewFile();
        }

        return attachedFile;
    }

    /**
     * Passes when both lists are non-null, equal in size, and every actual File is in expected;
     * File.equals compares path strings, so the operation's files must carry the same path text as
     * those built with new File(parent, name).
     */
    private void assertFiles(List<File> expected, List<File> actual) {
        Assert.assertNotNull(expected);
        Assert.assertNotNull(actual);
        Assert.assertEquals(expected.size(), actual.size());
        for (File file : actual) {
            Assert.assertTrue(expected.contains(file));
        }
    }

    /**
     * Joins file paths with commas for the file-path property, for example [a.json, b.json] gives
     * "a.json,b.json," and then "a.json,b.json".
     */
    private String getDelimitedFiles(List<File> files) {
        StringBuilder sb = new StringBuilder();
        for (File file : files) {
            sb.append(file.getPath());
            sb.append(",");
        }
        // Drops the trailing comma; with an empty list the builder is empty and this call throws
        // StringIndexOutOfBoundsException, so callers must pass at least one file.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

}
