/*
 * Hands out sequential IDs formed as prefix, counter value and suffix, where the counter is a
 * distributed atomic counter keyed by organization, prefix and tenant. A counter reading zero is
 * treated as not yet loaded: under a distributed lock on the key, it is seeded from the last
 * persisted ID and that value is stored as a CREATE. After that, each value one past a multiple of
 * the update interval is stored as an UPDATE, again under the lock, and callers that find the key
 * locked wait for that write. Database writes are retried only for connection failures.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.idgenerator.IDGeneratorArgumentCheck;
import com.lanritec.belvarex.data.internal.access.idgenerator.IDGeneratorService;
import com.lanritec.belvarex.data.internal.access.idgenerator.IdGenerationSettings;
import com.lanritec.belvarex.data.internal.access.idgenerator.IdGeneratorException;
import com.lanritec.belvarex.data.internal.access.idgenerator.IdGeneratorPersistentService;
import com.lanritec.belvarex.data.internal.access.idgenerator.LastSavedIdUtil;
import com.lanritec.belvarex.data.internal.lock.LockUtils;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterController;
import com.lanritec.platform.modules.PRModulesProvider;

public class InMemoryIDGeneratorServiceImpl implements IDGeneratorService
{
  /**
   * Class version information.
   */
  private static final String VERSION = ModuleVersion
    .register("$Id$");
    
  private PRCluster prcluster;
  private Settings mSetting;
  private IdGeneratorPersistentService idPersistService;
  private int updateInterval = 500; // Update interval as 500  
  private static final String DISTRIBUTED_MAP_CATEGORY = "default";
  
  /** The logger. */
  private static LogHelper logger = new LogHelper(IDGeneratorService.class);
  
  /**
   * Instantiates a new In-Memory ID generator service impl.
   *
   * @param prcluster the prcluster
   * @param idGenPersistService the service persisting the generated ids
   * @param aSetting the a setting
   */
  public InMemoryIDGeneratorServiceImpl(PRCluster prcluster,
    IdGeneratorPersistentService idGenPersistService, Settings aSetting)
  {
    this.prcluster = prcluster;
    mSetting = aSetting;
    idPersistService = idGenPersistService;
    IDGeneratorArgumentCheck.notNull(prcluster, "prcluster",
      idGenPersistService, "idGenPersistService");
    // Read once here from the setting, falling back to 500, so a later change to the setting does
    // not reach this instance.
    updateInterval = getUpdateInterval(aSetting);
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.data.internal.access.idgenerator.IDGeneratorService#generateId(com.lanritec.belvarex.data.external.access.EngineDatabase, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public String generateId(EngineDatabase engDB, String aPyOrganization, String aPrefix, String aSuffix)
    throws DatabaseException, IdGeneratorException
  {
    // The validated arguments come back positionally: index 0 is the organization, 1 the prefix
    // and 2 the suffix.
    String[] validArgs = IDGeneratorArgumentCheck.validate(aPyOrganization, aPrefix, aSuffix);
    String pyOrganization = validArgs[0];
    String prefix = validArgs[1];
    String suffix = validArgs[2];
    
    String sTenantID = "";
    
    // Outside multi-tenant mode the tenant part stays empty, so all callers with the same
    // organization and prefix share one counter.
    if (DataProviderBridge.get().isMultiTenantEnvironment())
    {
      // Use the shared tenant when no thread is available
      sTenantID = engDB.getThread() == null ? "shared" : engDB.getThread().getRequestor().getTenantIDHash();
    }
    
    // With prefix "W-", counter value 42 and an empty suffix the result is "W-42"; the suffix is
    // not part of the counter key, so different suffixes draw from the same sequence.
    return prefix + tryGettingAtomicId(engDB, pyOrganization, prefix, sTenantID, suffix) + suffix;
  }
  
  private long tryGettingAtomicId(EngineDatabase engDB, String pyOrganization, String prefix, String tenantId,
    String suffix)
    throws IdGeneratorException, DatabaseException
  {
    try
    {
      // Every failure, including runtime ones, reaches the caller wrapped in an
      // IdGeneratorException.
      return increamentAndGet(engDB, pyOrganization, prefix, tenantId, suffix);
    }
    catch (DatabaseException ex)
    {
      throw new IdGeneratorException("Failed to generate ID due to database error: "
              + " for pyOrganization ::" + pyOrganization + "prefix ::" + prefix,
        ex);
    }
    catch (Exception ex)
    {
      throw new IdGeneratorException("Unbale to generate ID for pyOrganization ::" + pyOrganization + "prefix ::" + prefix,
        ex);
    }
  }
  
  private long increamentAndGet(EngineDatabase engDB, String pyOrganization, String prefix, String tenantId, String suffix) throws DatabaseException
  {
    String sequenceKey = pyOrganization + prefix + tenantId;
    DistributedAtomicCounterController atomicCounterController = PRModulesProvider.get()
    .getDistributedAtomicCounterController();
    long lastSaveId = 0L;
    long increamentedId = -1;
    
    // The unlocked read avoids taking the lock on the common path; the second read under the lock
    // makes sure only one caller seeds the counter.
    if (getCurrentVAlue(sequenceKey, atomicCounterController, lastSaveId) == 0)
    {
      lock(sequenceKey);
      try
      {
        if (getCurrentVAlue(sequenceKey, atomicCounterController, lastSaveId) == 0)
        {
          lastSaveId = LastSavedIdUtil.get(engDB, idPersistService, pyOrganization, prefix, suffix, mSetting);
          atomicCounterController.getOrCreateCounter(sequenceKey, lastSaveId).getAndSet(lastSaveId);
          persistAdvanceID(engDB, pyOrganization, prefix, lastSaveId, State.CREATE);
          // With a last saved ID of 1000, the counter is set to 1000, 1000 is persisted and this
          // call returns 1001.
          return atomicCounterController.getOrCreateCounter(sequenceKey, lastSaveId).incrementAndGet();
        }
      }
      finally
      {
        unlock(sequenceKey);
      }
      // Another caller seeded the counter while this one waited for the lock, so it only
      // increments.
      return atomicCounterController.getOrCreateCounter(sequenceKey, lastSaveId).incrementAndGet();
    }
    increamentedId = atomicCounterController.getOrCreateCounter(sequenceKey, lastSaveId).incrementAndGet();
    // With an interval of 500, values such as 1501 and 2001 (one past a multiple of 500) trigger
    // an UPDATE that persists that value.
    if ((increamentedId - 1) % updateInterval == 0)
    {
      lock(sequenceKey);
      try
      {
        persistAdvanceID(engDB, pyOrganization, prefix, increamentedId, State.UPDATE);
      }
      finally
      {
        unlock(sequenceKey);
      }
    }
    // If another caller is persisting for this key, return only after its write has finished.
    if (isLocked(sequenceKey))
    {
      waitUntilWriteToDatabaseFinished(sequenceKey);
    }
    return increamentedId;
  }
  
  private void persistAdvanceID(EngineDatabase engDB, String pyOrganization, String prefix,
    long currentId, State state) throws DatabaseException
  {
    // A failed write is retried only while retries are enabled, the count stays within the maximum
    // and the error is a ConnectionException; with a maximum of 3 that allows four attempts in
    // all.
    int currentRetry = 0;
    while (true)
    {
      try
      {
        if (state == State.CREATE)
        {
          idPersistService.createOrUpdateId(prefix, pyOrganization, currentId, updateInterval, true, engDB.getThread());
        }
        else if (state == State.UPDATE)
        {
          idPersistService.createOrUpdateId(prefix, pyOrganization, currentId, updateInterval, false, engDB.getThread());

        }
        break;
      }
      catch (DatabaseException ex)
      {
        currentRetry++;
        // retrying to executeQuery SQL statements
        if (shouldretry() && currentRetry <= getMaxRetryCount() && isTransient(ex))
        {
          continue;
        }
        // Any other failure, or one that has used up its retries, is rethrown as a new
        // DatabaseException wrapping the original.
        throw new DatabaseException(ex, 30, 
          " Problem executing CREATE or UPDATE ", null, null);
      }
    }
  }
  
  private enum State
  {
    CREATE, UPDATE
  };
  
  /**
   * Lock, unlock and isLocked all act on the same distributed map, found by category and lock
   * class, so they see each other's locks on a key.
   */
  private void lock(String key)
  {
    PRModulesProvider.get().getDistributedMapController().getOrCreateDistributedMap(DISTRIBUTED_MAP_CATEGORY, LockUtils.PRSysLockTableLock.class, -1).lock(key);
  }
  
  private void unlock(String key)
  {
    PRModulesProvider.get().getDistributedMapController().getOrCreateDistributedMap(DISTRIBUTED_MAP_CATEGORY, LockUtils.PRSysLockTableLock.class, -1).unlock(key);
  }
  
  public boolean isLocked(String key)
  {
    return PRModulesProvider.get().getDistributedMapController().getOrCreateDistributedMap(DISTRIBUTED_MAP_CATEGORY, LockUtils.PRSysLockTableLock.class, -1).isLocked(key);
  }
  
  private void waitUntilWriteToDatabaseFinished(String key)
  {
    try
    {
      // Taking and at once releasing the lock blocks until the holder lets go; unlock still runs
      // in the finally block if lock throws, and that error is only logged.
      lock(key); // adding the same thread lock to wait for database update to finish and shouldn't cause any
                 // issue if it is called from same thread.
    }catch (Exception e)
    {
      logger.error(e);
    }
    finally
    {
      unlock(key);
    }
  }
  
  private int getMaxRetryCount(){
    return IdGenerationSettings.getMaxRetryCount();
  }

  private boolean shouldretry(){
    return IdGenerationSettings.shouldRetry();
  }
  
  private boolean isTransient(Exception ex){
    if (ex instanceof ConnectionException)
    {
      return true;
    }
    return false;
  }
  
  
  private int getUpdateInterval(Settings aSetting)
  {
    return aSetting.getAsInt("pega/sequenceid/update-interval", 500);
  }
  
  private long getCurrentVAlue(String sequenceKey, DistributedAtomicCounterController atomicCounterController,
    long lastSaveId)
  {
    return atomicCounterController.getOrCreateCounter(sequenceKey, lastSaveId).get();
  }
}
