/*
 * Finds nearby Bluetooth devices and then the services on one of them, keeping all results in
 * static arrays that every method shares. initialize must run first, because it builds the single
 * instance that acts as the discovery listener and sets up the agent the other methods use.
 * Discovery first loads cached devices and, if enabled, paired devices. It then starts a general
 * inquiry whose callbacks add phone-class devices and finally report the whole list to the
 * listener. A service search on a chosen device fills the service arrays from callbacks and
 * reports them with the target index when it completes; in async mode each start runs on a new
 * thread through run.
 */
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class BluetoothScanner implements DiscoveryListener, Runnable
    {
    /**
     * Read by startInquiry: cached and preknown devices are added before the radio inquiry begins.
     */
    public static boolean includeCached = true;
    public static boolean includePaired = false;

    public static boolean pending = false;
    /**
     * When true, startDiscovery and startServiceSearch return at once and the work starts on a new
     * thread.
     */
    public static boolean asyncMode = false;

    private static LocalDevice localDevice;
    private static DiscoveryAgent discoveryAgent;

    public static BluetoothScanner instance;

    private UUID[] uuids;

    /**
     * Transaction id from the agent's service search; -1 means none is active, and
     * stopServiceSearch checks for that before cancelling.
     */
    private int searchId = -1;

    private static boolean idle = true;
    private static boolean inquiring = false;

    /**
     * The constructor sizes the device and service arrays to 100. Only the first deviceCount or
     * serviceCount slots belong to the latest run, and later slots keep entries from earlier runs.
     */
    private static RemoteDevice[] foundDevices;
    private static String[] deviceNames;
    private static String[] deviceAddresses;
    private static int deviceCount;
    private static ServiceRecord[] serviceRecords;
    private static String[] serviceUrls;
    private static int serviceCount;
    private static BluetoothListener listener;
    private static int targetIndex;
    /**
     * Tells run which start to perform: 0 for an inquiry, 1 for a service search of pendingDevice.
     */
    private static int pendingAction = -1;
    private static RemoteDevice pendingDevice = null;

    public static final synchronized void initialize(String uuid) throws Exception
        {
        System.gc();
        // Creating a new instance reallocates every result array and resets both counts; the
        // stored listener is left as it was.
        instance = new BluetoothScanner(uuid);
        }

    private static final synchronized void addDevice(RemoteDevice newDevice)
        {
        boolean addNew = true;
        // Devices are matched by Bluetooth address, so a device returned both from the cache and
        // by the inquiry is stored and reported once.
        for (int i = 0; i < deviceCount; i++)
            {
            if (foundDevices[i].getBluetoothAddress().compareTo(newDevice.getBluetoothAddress()) == 0)
                {
                // this device is already on the list, don't add it again
                addNew = false;
            }
            }
        if (addNew)
            {
            foundDevices[deviceCount] = newDevice;
            try
                {
                // Passing false lets the stack return a name it already knows instead of always
                // asking the remote device; any failure stores the fallback name.
                deviceNames[deviceCount] = newDevice.getFriendlyName(false);
                }
            catch (Exception ex)
                {
                deviceNames[deviceCount] = "unKnown";
                }
            deviceAddresses[deviceCount] = newDevice.getBluetoothAddress();
            deviceCount++;

            if (listener != null)
                {
                // The listener sees each new device as soon as it is added, before the inquiry
                // finishes.
                listener.onDeviceFound(newDevice, deviceNames[deviceCount - 1], deviceAddresses[deviceCount - 1]);
            }
            }
        }

    public static final synchronized void startDiscovery(BluetoothListener listener) throws Exception
        {
        BluetoothScanner.listener = listener;
        if (asyncMode)
            {
            // run reads pendingAction on the new thread, so it must be set before the thread
            // starts.
            pendingAction = 0;
            new Thread(instance).start();
            }
        else
            {
            startInquiry();
            }
        }

    public static final synchronized void startInquiry() throws Exception
        {
        //clear the previously found devices
        deviceCount = 0;
        // Clearing the id here means a service search that is still running is no longer cancelled
        // by stopServiceSearch.
        instance.searchId = -1;

        if (includeCached)
            {
            RemoteDevice[] devices = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED);

            if (devices != null)
                {
                for (int i = 0; i < devices.length; i++)
                    {
                    addDevice(devices[i]);
                    }
                }
            }

        if (includePaired)
            {
            RemoteDevice[] devices = discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN);

            if (devices != null)
                {
                for (int i = 0; i < devices.length; i++)
                    {
                    addDevice(devices[i]);
                    }
                }
            }

        // The instance receives deviceDiscovered and inquiryCompleted. The flags are set only
        // after this call returns, so a start that throws leaves them unchanged.
        discoveryAgent.startInquiry(DiscoveryAgent.GIAC, instance);
        //started running
        idle = false;
        inquiring = true;
        }

    public static final synchronized void startServiceSearch(int target, RemoteDevice rd, BluetoothListener listener) throws Exception
        {
        BluetoothScanner.listener = listener;
        // Kept so serviceSearchCompleted can report which entry of the caller's device list the
        // services belong to.
        targetIndex = target;

        if (asyncMode)
            {
            pendingAction = 1;
            pendingDevice = rd;

            new Thread(instance).start();
            }
        else
            {
            searchServices(rd);
            }
        }

    public static final synchronized void searchServices(RemoteDevice rd) throws Exception
        {
        serviceCount = 0;
        idle = false;

        // A null attribute set requests only the default attributes, and only services carrying
        // the UUID given to initialize are matched.
        instance.searchId = discoveryAgent.searchServices(null, instance.uuids, rd, BluetoothScanner.instance);
        }

    public static final synchronized void stopServiceSearch()
        {
        // Cancelling is skipped while an inquiry is flagged as running, and also once completion
        // has reset the id.
        if (instance.searchId != -1 && !inquiring)
            {
            discoveryAgent.cancelServiceSearch(instance.searchId);
            instance.searchId = -1;
            }
        }

    /**
     * Asks the agent once: it returns false when the inquiry has already ended, and then there is
     * nothing to cancel.
     */
    public void cancelInquiry()
        {
        discoveryAgent.cancelInquiry(BluetoothScanner.this);
        }

    public static final synchronized void stopInquiry()
        {
        // The flag keeps a second stop, or a stop after inquiryCompleted, from calling the agent.
        if (inquiring)
            {
            instance.cancelInquiry();
            inquiring = false;
            }
        }

    public static synchronized RemoteDevice[] getFoundDevices()
        {
        // Returns the whole backing array itself, not trimmed to deviceCount, so callers need the
        // count reported to the listener.
        return BluetoothScanner.foundDevices;
        }

    public static synchronized String[] getDeviceNames()
        {
        return BluetoothScanner.deviceNames;
        }

    private BluetoothScanner(String uuid) throws Exception
        {
        localDevice = LocalDevice.getLocalDevice();

        localDevice.setDiscoverable(DiscoveryAgent.GIAC);

        discoveryAgent = localDevice.getDiscoveryAgent();

        // One UUID, parsed as a 128-bit value because the second argument is false, is the only
        // service class searched for.
        uuids = new UUID[]
            {
            new UUID(uuid, false)
            };

        deviceCount = 0;

        serviceCount = 0;

        foundDevices = new RemoteDevice[100];

        serviceRecords = new ServiceRecord[100];

        serviceUrls = new String[100];

        deviceNames = new String[100];

        deviceAddresses = new String[100];
        }

    public void run()
        {
        try
            {
            // The two tests are separate, but pendingAction holds one value, so only one branch
            // runs; the value stays set afterwards. An exception from either start is caught
            // below, and no listener is called for it.
            if (pendingAction == 0)
                {
                startInquiry();
                }

            if (pendingAction == 1)
                {
                searchServices(pendingDevice);
                }
            }
        catch (Exception ex)
            {
            }

        }

    public void deviceDiscovered(RemoteDevice rd, DeviceClass dc)
        {
        // Devices of any other major class are ignored, although cached and paired devices join
        // the list without this check.
        int major = dc.getMajorDeviceClass();
        // 0x200 is the phone major device class
        if (major == 0x200)
            {
            addDevice(rd);
            }
        }

    public synchronized void inquiryCompleted(int discType)
        {
        // The static flags are guarded by the class lock, which the static synchronized methods
        // use; this method itself holds only the instance lock.
        synchronized (BluetoothScanner.class)
            {
            idle = true;
            inquiring = false;
            }
        if (listener != null) {
            // Called for every kind of ending, including cancellation or error, since discType is
            // not checked.
            listener.onDevicesDiscovered(foundDevices, deviceNames, deviceAddresses, deviceCount);
        }
        }

    public void servicesDiscovered(int transId, ServiceRecord[] records)
        {
        // Only the first record of each callback batch is kept, one slot per callback. The URL
        // asks for no authentication or encryption and does not require the master role.
        serviceUrls[serviceCount] = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        serviceRecords[serviceCount] = records[0];
        if (serviceUrls[serviceCount] == null)
            {
            // When the record gives no URL, the value of attribute 0x0102 is used as the URL
            // string and also written to the log.
            serviceUrls[serviceCount] = (String) serviceRecords[serviceCount].
                    getAttributeValue(0x0102).getValue();
            LogScreen.appendLog("A: " + serviceRecords[serviceCount].
                    getAttributeValue(0x0102).getValue());
            }

        serviceCount++;
        }

    public synchronized void serviceSearchCompleted(int transId, int responseCode)
        {
        idle = true;
        if (listener != null) {
            // Reported whatever responseCode is, so callers get the services gathered even after
            // an error or cancel; searchId is cleared only after the listener returns.
            listener.onServicesDiscovered(targetIndex, serviceRecords, serviceUrls, serviceCount);
        }
        searchId = -1;
        }
    }
