/*
 * Maps each deployment request type to a request object and to a static method that carries it
 * out, returned as a Processor method reference. A caller gets an empty request from getRequest,
 * fills it, and passes it to getProcessor, which dispatches on the request's own type. Operator,
 * application-configuration and settings requests answer with a DefaultResponse counting updated
 * and failed rows. Hotfix scan, install and DDL requests answer with a HotFixResponse and go
 * through the update manager's singleton API. The methods keep no state between calls.
 */
package com.lanritec.belvarex.deploy.internal.processors.factory;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.appconfig.AppConfigManagerImpl;
import com.lanritec.belvarex.deploy.internal.disableoperators.Operation;
import com.lanritec.belvarex.deploy.internal.disableoperators.OperatorOptions;
import com.lanritec.belvarex.deploy.internal.updatedass.processor.UpdateDASSProcessor;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.appconfig.AppConfigOptions;
import com.lanritec.belvarex.priv.deploy.updatedass.DassOptions;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.priv.updatemanager.InstallerAPI;
import com.lanritec.belvarex.priv.updatemanager.ScannerAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.reqres.DefaultResponse;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;
import com.lanritec.belvarex.pub.reqres.utils.HotFixRequest;
import com.lanritec.belvarex.pub.reqres.utils.HotFixResponse;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.updatemanager.api.UpdateManagerAPIImpl;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The requests of the deployment utilities and the processors that carry them out: enabling and
 * disabling operators, applying application configurations (JSON files), updating dynamic
 * system settings (JSON files), and the update manager's hotfix scan (with a catalog), install and
 * DDL generation (with a hotfix DL file). A request of another type has no processor here.
 */
public final class ProcessorFactory
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ProcessorFactory.class);

    /**
     * Class of the operator records that processOperators reads and saves.
     */
    static final String OPERATOR_CLASS = "Data-Admin-Operator-ID";
    /**
     * LIKE pattern that selects rulesets by their fixed name prefix.
     */
    static final String SHIPPED_RULESET_PATTERN = "Pega-%";

    private ProcessorFactory()
    {
    }

    /** A new request of the type. */
    public static RequestIN getRequest(RequestIN.RequestType aType)
    {
        switch (aType)
        {
            case OPERATORENABLEDISABLE:
                return new OperatorOptions();
            case APPCONFIG:
                return new AppConfigOptions();
            case UPDATEDASS:
                return new DassOptions();
            // The three hotfix types share one request class.
            case SCAN:
            case INSTALL:
            case GENERATEDDL:
                return new HotFixRequest();
            default:
                // Unsupported types fail here, before any request exists.
                throw new UnsupportedOperationException("No deployment processor serves " + aType.getName() + " requests");
        }
    }

    public static Processor getProcessor(RequestIN aRequest)
    {
        // Dispatch uses the type stored on the request; each processor then casts the request to
        // the class that getRequest makes for that type.
        switch (aRequest.getRequestType())
        {
            case OPERATORENABLEDISABLE:
                return ProcessorFactory::processOperators;
            case APPCONFIG:
                return ProcessorFactory::processAppConfig;
            case UPDATEDASS:
                return ProcessorFactory::processDASS;
            case SCAN:
                return ProcessorFactory::processHotfixScan;
            case INSTALL:
                return ProcessorFactory::processHotfixInstall;
            case GENERATEDDL:
                return ProcessorFactory::processHotfixDDL;
            default:
                throw new UnsupportedOperationException("No deployment processor serves " + aRequest.getRequestType().getName() + " requests");
        }
    }

    /**
     * The caller sets success and both counts; hotfix responses use respondHotfix instead.
     */
    private static ResponseOUT respond(RequestIN aRequest, boolean aSuccess, int aUpdated, int aErrors)
    {
        ResponseOUT response = new DefaultResponse();
        response.setRequest(aRequest);
        response.setSuccess(aSuccess);
        response.setRowsUpdated(aUpdated);
        response.setRowsError(aErrors);
        return response;
    }

    private static List<String> lines(String aPath) throws PRException
    {
        List<String> lines = new ArrayList<String>();
        // A missing path means no file was given, and it adds nothing.
        if (aPath == null || aPath.isEmpty())
            return lines;
        try
        {
            // Reads the whole file as UTF-8 and keeps the trimmed non-blank lines in file order;
            // an unreadable or malformed file fails with a PRException.
            for (String line : Files.readAllLines(Paths.get(aPath), StandardCharsets.UTF_8))
                if (!line.trim().isEmpty())
                    lines.add(line.trim());
        }
        catch (IOException e)
        {
            throw new PRException("Unable to read " + aPath + ": " + e.getMessage(), e);
        }
        return lines;
    }

    /**
     * Disables (pyDisabled true) or enables the operators named (in the request and its operators
     * file), with the operators shipped in the engine's rulesets when asked; an enabled operator
     * takes the password at the same place in the passwords given (request, then file), if any.
     */
    private static ResponseOUT processOperators(RequestIN aRequest) throws PRException
    {
        OperatorOptions options = (OperatorOptions) aRequest;
        // Validation runs before any option is read or any operator touched.
        options.validate();
        PRThread thread = aRequest.getPRThread();
        Database db = thread.getDatabase();
        // The set keeps first-seen order and drops duplicate ids, and passwords pair with ids by
        // that order. Example: request ids a, b and file ids b, c give a, b, c, which take
        // passwords 1, 2 and 3 of four given.
        Set<String> operators = new LinkedHashSet<String>(options.getOperators());
        operators.addAll(lines(options.getOperatorsFilePath()));
        List<String> passwords = new ArrayList<String>(options.getPWDs());
        passwords.addAll(lines(options.getPasswordsFilePath()));
        // Shipped operators are appended after the named ones, so they receive passwords only if
        // the list reaches that far.
        if (options.shouldIncludeHardCodedOperators())
        {
            ClipboardPage query = ClipboardPageFactory.acquire();
            query.putString("pxObjClass", "Code-Pega-List");
            query.putString("pyMaxRecords", "0");
            query.putString("pyRuleSetPattern", SHIPPED_RULESET_PATTERN);
            db.executeRDB("SELECT pyUserIdentifier AS \"pyUserIdentifier\" FROM {Class:" + OPERATOR_CLASS
                    + "} WHERE pyRuleSet LIKE {.pyRuleSetPattern}", query);
            PXResultsIterator results = new PXResultsIterator(query);
            while (results.hasNext())
                operators.add(results.next().getString("pyUserIdentifier"));
        }
        boolean disable = options.getOperation() == Operation.DISABLE;
        int updated = 0;
        int errors = 0;
        int index = 0;
        for (String operatorId : operators)
        {
            // Positions past the end of the password list get no password.
            String password = index < passwords.size() ? passwords.get(index) : null;
            index++;
            try
            {
                ClipboardPage template = ClipboardPageFactory.acquire();
                template.putString("pxObjClass", OPERATOR_CLASS);
                template.putString("pyUserIdentifier", operatorId);
                // An operator that isn't found counts as an error, with no log entry.
                ClipboardPage operator = db.open(template, true);
                if (operator == null)
                {
                    errors++;
                    continue;
                }
                operator.putString("pyDisabled", String.valueOf(disable));
                // A password is set only when enabling, and it is stored one-way encrypted.
                if (!disable && password != null)
                    operator.putString("pyPwdCurrent", PREngineProvider.getExec().getCrypto().encryptOneWay(password));
                db.save(operator, false, false);
                // Each operator is committed on its own, so a later failure leaves earlier ones
                // changed, and rollback undoes only the failing one.
                db.commit();
                updated++;
            }
            catch (DatabaseException e)
            {
                db.rollback();
                errors++;
                oLog.error("Unable to " + (disable ? "disable" : "enable") + " operator " + operatorId, e);
            }
        }
        // Success requires every operator to be updated; the counts report both outcomes.
        return respond(aRequest, errors == 0, updated, errors);
    }

    /** Saves the application configurations of each JSON file of the request. */
    private static ResponseOUT processAppConfig(RequestIN aRequest) throws PRException
    {
        AppConfigManagerImpl manager = new AppConfigManagerImpl();
        int files = 0;
        // The first unreadable file stops the request with a PRException; the files before it have
        // already been passed to the manager.
        for (PRFile file : ((AppConfigOptions) aRequest).getPRFiles())
        {
            try (Reader reader = new InputStreamReader(new PRInputStream(file), StandardCharsets.UTF_8))
            {
                // The top level must be a JSON object; any other value raises ClassCastException,
                // which is reported like a parse error.
                manager.saveConfigurations((JSONObject) new JSONParser().parse(reader), aRequest.getMoveLog());
                files++;
            }
            catch (IOException | ParseException | ClassCastException e)
            {
                throw new PRException("The application configuration file " + file.getName() + " cannot be read: " + e.getMessage(), e);
            }
        }
        // Rows updated is the number of files, not the number of configurations.
        return respond(aRequest, true, files, 0);
    }

    /** Updates the dynamic system settings of the JSON files of the request. */
    private static ResponseOUT processDASS(RequestIN aRequest) throws PRException
    {
        UpdateDASSProcessor.Builder builder = new UpdateDASSProcessor.Builder().withThread(aRequest.getPRThread())
                .withLogPage(aRequest.getLogPage());
        List<PRFile> files = ((DassOptions) aRequest).getPRFiles();
        // All files go to one processor, which is built and executed once.
        for (PRFile file : files)
            builder.withFile(new PRFileHolder(file));
        builder.build().execute();
        // Success is reported whenever execute returns; rows updated is the file count.
        return respond(aRequest, true, files.size(), 0);
    }

    private static HotFixResponse respondHotfix(RequestIN aRequest, boolean aSuccess)
    {
        // Carries no row counts; callers add the output path or the hotfix statuses.
        HotFixResponse response = new HotFixResponse();
        response.setRequest(aRequest);
        response.setSuccess(aSuccess);
        return response;
    }

    /**
     * Loads the catalog of the request's file (a catalog zip) into the update manager, scans the
     * system against it and writes the scan's results (CSV files in a zip), whose path the
     * response names.
     */
    private static ResponseOUT processHotfixScan(RequestIN aRequest) throws PRException
    {
        HotFixRequest request = (HotFixRequest) aRequest;
        request.validate();
        PRThread thread = aRequest.getPRThread();
        // The catalog is optional; when one is given, it is loaded before scanning, so the scan
        // runs against it.
        if (request.getInputPRFile() != null)
        {
            try
            {
                UpdateManagerAPIImpl.getInstance().processCatalogZipFile(request.getInputPRFile(), thread);
            }
            catch (IOException e)
            {
                throw new PRException("Unable to read the catalog " + request.getInputPRFile().getName() + ": " + e.getMessage(), e);
            }
        }
        ScannerAPI scanner = UpdateManagerAPIImpl.getInstance().getScannerAPI(thread, aRequest.getMoveLog());
        // Results are gathered after startScan returns and written to a file whose absolute path
        // becomes the output name.
        scanner.startScan();
        try
        {
            PRFile results = scanner.convertScanResultsToCSV(scanner.populateScannerPage(thread), thread);
            HotFixResponse response = respondHotfix(aRequest, true);
            response.setOutputFileName(results.getAbsolutePath());
            return response;
        }
        catch (InstallException e)
        {
            throw new PRException(e.getMessage(), e);
        }
    }

    /** Installs the hotfixes of the request's DL file, in the request's install mode. */
    private static ResponseOUT processHotfixInstall(RequestIN aRequest) throws PRException
    {
        HotFixRequest request = (HotFixRequest) aRequest;
        request.validate();
        PRThread thread = aRequest.getPRThread();
        // An InstallException from creating the installer or from the install itself becomes a
        // PRException with the same message.
        try
        {
            InstallerAPI installer = UpdateManagerAPIImpl.getInstance().getInstaller(request.getInputPRFile(), thread, aRequest.getMoveLog());
            try
            {
                // Auto-commit and install mode are set before the scan and the install run.
                installer.setAutoCommit(request.isAutocommit());
                installer.setInstallMode(request.getHotFixInstallMode());
                installer.runScan(thread);
                HotFixResponse response = respondHotfix(aRequest, true);
                response.setHotFixStatus(installer.installSelectedHotfixes(thread));
                // Rows updated is the number of status entries the install returns.
                response.setRowsUpdated(response.getHotFixStatus().size());
                return response;
            }
            finally
            {
                // Closes the installer whether the install succeeds or throws.
                installer.close();
            }
        }
        catch (InstallException e)
        {
            throw new PRException(e.getMessage(), e);
        }
    }

    /**
     * Writes the schema changes that the hotfixes of the request's DL file need (one statement a
     * line) to a file under the service export root, whose path the response names.
     */
    private static ResponseOUT processHotfixDDL(RequestIN aRequest) throws PRException
    {
        HotFixRequest request = (HotFixRequest) aRequest;
        request.validate();
        PRThread thread = aRequest.getPRThread();
        try
        {
            InstallerAPI installer = UpdateManagerAPIImpl.getInstance().getInstaller(request.getInputPRFile(), thread, aRequest.getMoveLog());
            try
            {
                // The schema changes are read before the output file is created, so a failure here
                // writes no file.
                List<? extends DDLWrapper> changes = installer.getSchemaChanges(thread);
                // The export root is joined to hotfixDDL with no separator added.
                PRFile directory = new PRFile(PREngineProvider.getExec().getStaticContentConfig().getServiceExportRoot() + "hotfixDDL");
                directory.mkdirs();
                // Drops a trailing .zip in any case and appends .sql: HFix-1.ZIP gives HFix-1.sql,
                // while dl.jar gives dl.jar.sql.
                PRFile ddl = new PRFile(directory, request.getInputPRFile().getName().replaceFirst("(?i)\\.zip$", "") + ".sql");
                try (Writer writer = new OutputStreamWriter(new PROutputStream(ddl), StandardCharsets.UTF_8))
                {
                    // Each statement ends with a semicolon and a newline; an empty change list
                    // writes an empty file.
                    for (DDLWrapper change : changes)
                        writer.write(change.getStatement() + ";\n");
                }
                catch (IOException e)
                {
                    throw new PRException("Unable to write " + ddl.getAbsolutePath() + ": " + e.getMessage(), e);
                }
                // The writer is closed by this point, so the named file is complete; rows updated
                // is the statement count.
                HotFixResponse response = respondHotfix(aRequest, true);
                response.setOutputFileName(ddl.getAbsolutePath());
                response.setRowsUpdated(changes.size());
                return response;
            }
            finally
            {
                installer.close();
            }
        }
        catch (InstallException e)
        {
            throw new PRException(e.getMessage(), e);
        }
    }
}
