package com.selvino.zazen.sync;

import com.google.gson.JsonObject;
import com.selvino.zazen.cache.AddrCache;
import com.selvino.zazen.cache.AddrCacheBcy;
import com.selvino.zazen.cache.AddrCacheGeth;
import com.selvino.zazen.cache.FeesCache;
import com.selvino.zazen.cache.RateCache;
import com.selvino.zazen.cache.RateTimeSeriesCache;
import com.selvino.zazen.storage.AddrDB;
import com.selvino.zazen.storage.ApiDB;
import com.selvino.zazen.utils.Constants;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SyncNode is a state machine that executes the sync algorithm.
 * The SyncNode coordinates all of the caches in the application.
 * The SyncNode stores locally a cache of all of the addresses stored in the application.
 * 
 */
public class SyncNode
{
	private static final Logger logger = LogManager.getLogger(SyncNode.class);

	/**
	 * Window length passed to apiDB both for the API limit check and for choosing passive sync
	 * addresses.
	 */
	public static final int API_CALL_THRESHOLD_SECONDS = 7200; // 7200 seconds = 2 hours
	/**
	 * isApiAvailable() is true only while the recorded count is below this, e.g. 199 calls passes
	 * and 200 does not.
	 */
	public static final int API_CALL_THRESHOLD_CNT = 200;

	private final Logger log = LogManager.getLogger();

	private int apiCallThresholdSeconds = API_CALL_THRESHOLD_SECONDS;
	private int apiCallThresholdCnt = API_CALL_THRESHOLD_CNT;

	private SyncConst.StateID current, prev;
	private SyncState state;
	private SyncStateBoot stateBoot;
	private SyncStateActive stateActive;
	private SyncStateIdle stateIdle;
	private SyncStateSuspended stateSuspended;
	private SyncStateShutdown stateShutdown;

	private HashMap<String, AddrCache> addrs;
	private String savePath;

	/**
	 * Receive, send and creation queues are drained in that priority order by SyncStateActive.
	 */
	private final Deque<String> recvAddrs;
	private final Queue<String> sendAddrs;
	private final Queue<String> creationAddrs;

	private final AddrDB addrDB;
	private final ApiDB apiDB;

	private boolean isRunning;

	private FeesCache feesCache;
	private RateCache rateCache;
	private RateTimeSeriesCache rateTimeSeriesCache;

	// The SyncNode coordinates all of the different elements of the application
	public SyncNode(String path, String name) throws Exception
	{
		this.savePath = path;

		// Init states
		stateBoot = new SyncStateBoot(this);
		stateIdle = new SyncStateIdle(this);
		stateActive = new SyncStateActive(this);
		stateSuspended = new SyncStateSuspended(this);
		stateShutdown = new SyncStateShutdown(this);

		// Must be set before changeState(), which reads the current state's ID.
		state = stateBoot;

		prev = state.getStateID();
		current = state.getStateID();

		addrs = new HashMap<String, AddrCache>();

		recvAddrs = new ArrayDeque<String>();
		sendAddrs = new LinkedList<String>();
		creationAddrs = new LinkedList<String>();

		// Both prev and current are BOOT after this call.
		changeState(stateBoot);

		isRunning = true;

		// The state constructors only store the node, so they can be built before these databases
		// and caches.
		addrDB = new AddrDB(savePath, name);
		apiDB = new ApiDB(savePath, name);

		feesCache = new FeesCache(savePath, name);
		rateCache = new RateCache(savePath, name);
		rateTimeSeriesCache = new RateTimeSeriesCache(savePath, name);
	}

	public final void changeState(SyncState next)
	{
		prev = state.getStateID();
		current = next.getStateID();

		state = next;

		logger.trace("Changed state from " + prev.getName() + " to " + current.getName());
	}

	public final SyncConst.StateID getState()
	{
		return state.getStateID();
	}

	public final void execute() throws IOException
	{
		state.execute();
	}

	/**
	 * apiDB is closed first, so isApiAvailable() and pushTx() must not run after this. SyncAgent
	 * ends its loop once isRunning is false.
	 */
	public final void shutdown()
	{
		apiDB.closeDatabase();

		changeState(stateShutdown);

		isRunning = false;
	}

	public final boolean isRunning()
	{
		return this.isRunning;
	}

	public final boolean isApiAvailable()
	{
		// Runs on every Active, Idle and Suspended step, so the pruning by window length happens
		// before every count.
		apiDB.dropApiCallsBcy(apiCallThresholdSeconds);
		return apiDB.getNumApiCallsBcy() < apiCallThresholdCnt;
	}

	// Pushes a signed transaction through the address cache
	public final JsonObject pushTx(String address, String txn) throws Exception
	{
		// Null for an address that was never loaded or initialized, and the next line then throws
		// NullPointerException.
		AddrCache addrCache = getAddrCache(address);
		JsonObject response = addrCache.pushTx(txn);

		// Prioritize syncing addresses that have been used
		setSendAddr(address);
		// Each push counts as one API call toward the limit.
		apiDB.addApiCallBcy(address + "," + "pushtx");

		return response;
	}

	public final boolean isActiveSync()
	{
		if (recvAddrs.size() > 0) return true;
		if (sendAddrs.size() > 0) return true;
		if (creationAddrs.size() > 0) return true;
		return false;
	}

	public final boolean isPassiveSync()
	{
		return addrDB.isPassiveSyncAvailable(apiCallThresholdSeconds);
	}

	public final void setApiCallThresholdPeriod(int threshold)
	{
		this.apiCallThresholdSeconds = threshold;
	}

	public final void setApiCallThresholdCount(int threshold)
	{
		this.apiCallThresholdCnt = threshold;
	}

	/*********************************
	 ** State Linking
	 ********************************/

	public final SyncState getStateActive()
	{
		return stateActive;
	}

	public final SyncState getStateIdle()
	{
		return stateIdle;
	}

	public final SyncState getStateSuspended()
	{
		return stateSuspended;
	}

	// Syncs the address cache if the address database allows an update of the address
	// Returns true only if the cache synced successfully
	public final boolean sync(String addr) throws IOException
	{
		// Attempt to Sync Address
		if (addrDB.updateAddr(addr))
		{
			// Any exception, including a missing map entry, is logged at trace level and reported
			// as false.
			boolean isSyncSuccessful = false;

			// Map of addrs should always contain the addr
			try
			{
				isSyncSuccessful = addrs.get(addr).sync();
				logger.trace("Syncing address: " + addr);
			}
			catch (Exception e)
			{
				logger.trace("addr: " + addr);
				logger.trace("addrs.containsKey(addr): " + addrs.containsKey(addr));
				logger.trace("Exception: " + e.getMessage());
			}

			return isSyncSuccessful;
		}

		return false;
	}

	public ArrayList<String> getAddrs()
	{
		return addrDB.getAddrs();
	}
	
	// Adds address to database cache, and initializes the address cache
	public void addAddr(String addr, long tokenID, boolean prioritize) throws Exception
	{
		addrDB.addAddr(addr);
		initAddr(addr, tokenID);
		
		// Prioritize address creation for syncing
		if(prioritize)
		{
			// Addresses already waiting in a higher-priority queue are not queued again for
			// creation.
			if(!recvAddrs.contains(addr) && !sendAddrs.contains(addr))
			{
				creationAddrs.add(addr);
			}
		}
	}

	// Adds an address that is currently being received, prioritizes it ahead of all other sync requests
	public void setRecvAddr(String addr) throws Exception
	{
		// Removes the address from lower-priority queues so it waits only in recvAddrs. remove()
		// drops only the first occurrence.
		sendAddrs.remove(addr);
		creationAddrs.remove(addr);
		recvAddrs.add(addr);
	}

	// Adds an address that is currently being sent
	public void setSendAddr(String addr) throws Exception
	{
		// Only prioritize if not currently receiving
		if (!recvAddrs.contains(addr))
		{
			// Moves the address from the creation queue up to the send queue.
			creationAddrs.remove(addr);
			sendAddrs.add(addr);
		}
	}

	// Creates the address cache for a newly added address with its token ID
	public final void initAddr(String addr, long tokenID) throws Exception
	{
		// An existing cache is kept as is, and tokenID is then ignored.
		if (!addrs.containsKey(addr))
		{
			// A non-empty ETH_RPC_URL selects Geth-backed caches for every address. Otherwise Bcy
			// caches are used.
			if (!Constants.ETH_RPC_URL.isEmpty()) addrs.put(addr, new AddrCacheGeth(addr, savePath, tokenID));
			else addrs.put(addr, new AddrCacheBcy(addr, savePath, tokenID));
		}
	}

	// Loads the address cache for a stored address, called during boot
	public final void loadAddr(String addr) throws Exception
	{
		if (!addrs.containsKey(addr))
		{
			// Same backend choice as initAddr(), built without a token ID.
			if (!Constants.ETH_RPC_URL.isEmpty()) addrs.put(addr, new AddrCacheGeth(addr, savePath));
			else addrs.put(addr, new AddrCacheBcy(addr, savePath));
		}
	}

	// Returns an address cache for an address
	public final AddrCache getAddrCache(String addr)
	{
		return addrs.get(addr);
	}

	// Return an address that hasn't been synced from the last sync
	public final String getPassiveSyncAddr()
	{
		return addrDB.getPassiveSyncAddr(apiCallThresholdSeconds);
	}

	// Holds all of the addresses that were most recently used in receiving txs, highest priority sync
	public final int getNumRecvAddr()
	{
		return recvAddrs.size();
	}

	public final String getNextRecvAddr()
	{
		// pop() throws NoSuchElementException on an empty deque, so callers check getNumRecvAddr()
		// first.
		return recvAddrs.pop();
	}

	public final void addRecvAddr(String addr)
	{
		// Unlike setRecvAddr(), this leaves the send and creation queues untouched.
		recvAddrs.add(addr);
	}

	// Holds all of the addresses that were most recently used in sending txs, second highest priority sync
	public final int getNumSendAddrs()
	{
		return sendAddrs.size();
	}

	public final String getNextSendAddr()
	{
		// remove() throws NoSuchElementException when the queue is empty.
		return sendAddrs.remove();
	}

	public final void addSendAddr(String addr)
	{
		sendAddrs.add(addr);
	}

	// Holds all of the addresses that were most recently created, third highest priority sync
	public final int getNumCreationAddrs()
	{
		return creationAddrs.size();
	}

	public final String getNextCreationAddr()
	{
		// remove() throws NoSuchElementException when the queue is empty.
		return creationAddrs.remove();
	}

	public final void addCreationAddr(String addr)
	{
		creationAddrs.add(addr);
	}

	public final JsonObject getBalance(String addr)
	{
		// Unknown addresses return an error object rather than null.
		if (addrs.containsKey(addr))
		{
			return getAddrCache(addr).getBalance();
		}
		
		JsonObject balance = new JsonObject();
		balance.addProperty("Error", "Address not found.");
		return balance;
	}

	public final JsonObject getTxns(String addr)
	{
		if (addrs.containsKey(addr))
		{
			return getAddrCache(addr).getTxns();
		}
		
		JsonObject txns = new JsonObject();
		txns.addProperty("Error", "Address not found.");
		return txns;
	}

	// Fees cache shared by all addresses
	public final boolean isFeesSynced()
	{
		return feesCache.isSynced();
	}

	public final boolean syncFees() throws IOException
	{
		// Logged before the sync runs, whatever its result.
		logger.trace("Synced fees");
		return feesCache.sync();
	}

	public final JsonObject getFees()
	{
		return feesCache.getFees();
	}

	// Rate time series cache shared by all addresses
	public final boolean isRateTimeSeriesSynced()
	{
		return rateTimeSeriesCache.isSynced();
	}

	public final boolean syncRateTimeSeries() throws IOException
	{
		logger.trace("Synced rate time series");
		return rateTimeSeriesCache.sync();
	}

	public final JsonObject getRateTimeSeries()
	{
		return rateTimeSeriesCache.getRates();
	}

	// Rate cache shared by all addresses
	public final boolean isRatesSynced()
	{
		return rateCache.isSynced();
	}

	public final boolean syncRates() throws IOException
	{
		logger.trace("Synced rates");
		return rateCache.sync();
	}

	public final JsonObject getRates()
	{
		return rateCache.getRates();
	}
}
