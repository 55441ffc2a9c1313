/*
 * Runs a Bluetooth device inquiry and then searches each found device for one service class,
 * passing each match to a DeviceScanListener. discover waits on this object's monitor until
 * inquiryCompleted clears the inquiring flag. It then copies the collected devices, and
 * searchDevices starts service searches, waiting whenever the number in flight reaches the
 * platform limit. serviceSearchCompleted frees that search's slot in searchHandles and wakes the
 * waiter. cancel sets a flag, stops the inquiry and every stored search, and wakes all waiters;
 * scanFinished is reported only if the scan was not cancelled.
 */
package unnamed;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BluetoothScanner implements DiscoveryListener, Runnable {
  private LocalDevice localDevice;
  private DiscoveryAgent agent;
  private DeviceScanListener callback;
  /**
   * Upper bound on service searches in flight, at least 1; it is also the length of searchHandles.
   */
  private int maxSearches;
  private int pendingSearches;
  private Vector devices;
  private Vector deviceClasses;
  public Vector foundServices;
  /**
   * Transaction ids of searches in flight; -1 marks a free slot.
   */
  public int[] searchHandles;
  private boolean inquiring;
  private boolean cancelled;

  public BluetoothScanner(DeviceScanListener callback) throws BluetoothStateException {
    this.callback = callback;
    localDevice = LocalDevice.getLocalDevice();
    agent = localDevice.getDiscoveryAgent();

    String value = LocalDevice.getProperty("bluetooth.sd.trans.max");
    // A missing property makes parseInt throw NumberFormatException, so a missing, unparsable or
    // below-1 value all give one search at a time.
    try {
      maxSearches = Integer.parseInt(value);
      if (maxSearches < 1) {
        maxSearches = 1;
      }
    } catch (NumberFormatException e) {
      maxSearches = 1;
    }

    pendingSearches = 0;
    searchHandles = new int[maxSearches];
    for (int i = 0; i < maxSearches; i++) {
      searchHandles[i] = -1;
    }

    devices = new Vector();
    deviceClasses = new Vector();
    foundServices = new Vector();
    new Vector();
    new Vector();
    new Vector();
    inquiring = false;
  }

  public final void discover() {
    RemoteDevice[] allDevices = null;

    try {
      // Set before startInquiry, so an inquiryCompleted that fires before it returns clears it.
      inquiring = true;
      // 10390323 = 0x9E8B33, the general inquiry access code
      agent.startInquiry(10390323, this);

      synchronized (this) {
        while (inquiring && !cancelled) {
          wait();
        }
      }
    } catch (BluetoothStateException e) {
    } catch (InterruptedException e) {
    }

    // When cancelled, the service search is skipped and scanFinished is not reported.
    synchronized (this) {
      if (!devices.isEmpty() && !cancelled) {
        allDevices = new RemoteDevice[devices.size()];
        devices.copyInto(allDevices);
        searchDevices(allDevices);
      }
      if (!cancelled) {
        callback.scanFinished();
      }
    }
  }

  /**
   * Returns at once while discover runs on a new thread named "DeviceStorage", so the caller can
   * cancel the returned scanner later.
   */
  public static final BluetoothScanner startDiscovery(DeviceScanListener callback) throws BluetoothStateException {
    BluetoothScanner scanner = new BluetoothScanner(callback);
    Thread thread = new Thread(scanner, "DeviceStorage");
    thread.start();
    return scanner;
  }

  public final void cancel() {
    synchronized (this) {
      cancelled = true;
    }

    agent.cancelInquiry(this);

    // Handles are copied under the monitor, then cancelled after it is released.
    int[] handles = new int[maxSearches];
    synchronized (this) {
      System.arraycopy(searchHandles, 0, handles, 0, searchHandles.length);
    }

    for (int i = 0; i < handles.length; i++) {
      int handle = handles[i];
      if (handle != -1) {
        agent.cancelServiceSearch(handle);
      }
    }

    synchronized (this) {
      // Wakes a wait in discover or searchDevices; each loop then sees cancelled and stops.
      notifyAll();
    }
  }

  public final void run() {
    discover();
  }

  private boolean searchDevices(RemoteDevice[] devices) {
    try {
      boolean success = false;
      UUID[] uuids = new UUID[1];
      // 4353 = 0x1101, the Serial Port service class
      uuids[0] = new UUID(4353L);

      for (int i = 0; i < devices.length; i++) {
        if (cancelled) {
          break;
        }

        try {
          synchronized (this) {
            // Each search takes a slot. At maxSearches the loop waits for serviceSearchCompleted
            // to decrement pendingSearches; for example, with a limit of 1 each device's search
            // must end before the next starts.
            int id = agent.searchServices(null, uuids, devices[i], this);
            storeHandle(id);
            pendingSearches++;
            while (pendingSearches >= maxSearches && !cancelled) {
              try {
                wait();
              } catch (Exception e) {
              }
            }
          }
        } catch (BluetoothStateException e) {
        }
      }

      // Once every search has been started, waits until all have completed or the scan is
      // cancelled.
      while (pendingSearches > 0 && !cancelled) {
        synchronized (this) {
          try {
            wait();
          } catch (Exception e) {
          }
        }
      }

      if (foundServices.size() > 0) {
        success = true;
      }

      return success;
    } catch (Exception e) {
      return false;
    }
  }

  public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
    synchronized (devices) {
      int rank = rankDevice(deviceClass);
      if (rank != 0) {
        // Devices with a nonzero rank go to the front, so they are searched first. A later ranked
        // device lands ahead of an earlier one: ranked A then ranked B gives B, A.
        devices.insertElementAt(device, 0);
        deviceClasses.insertElementAt(deviceClass, 0);
      } else {
        devices.addElement(device);
        deviceClasses.addElement(deviceClass);
      }
    }
  }

  private int rankDevice(DeviceClass deviceClass) {
    // Returns 1 or 2 for two exact class combinations, 3 for any other device whose service
    // classes include bit 65536, and 0 otherwise.
    if (deviceClass.getMajorDeviceClass() == 7936 && deviceClass.getMinorDeviceClass() == 0 && deviceClass.getServiceClasses() == 0) {
      return 1;
    }
    if (deviceClass.getMajorDeviceClass() == 1792 && deviceClass.getMinorDeviceClass() == 192 && deviceClass.getServiceClasses() == 16384) {
      return 2;
    }
    if ((deviceClass.getServiceClasses() & 65536) == 0) {
      return 0;
    }
    return 3;
  }

  public final void servicesDiscovered(int transId, ServiceRecord[] records) {
    // Only the first record is used. Its host must be a device seen during inquiry, and its index
    // there picks the stored class.
    ServiceRecord record = records[0];
    RemoteDevice device = record.getHostDevice();
    int index = devices.indexOf(device);
    if (index == -1) {
      return;
    }

    int rank = rankDevice((DeviceClass) deviceClasses.elementAt(index));

    String name = null;
    // A null name, or a device that cannot be asked for its name, becomes "?".
    while (name == null) {
      try {
        name = record.getHostDevice().getFriendlyName(false);
        if (name == null) {
          name = "?";
        }
      } catch (Exception e) {
        name = "?";
      }
    }

    // The URL requires neither authentication nor encryption and does not require the master role.
    // The flag passed on is true when the device ranked nonzero.
    String url = record.getConnectionURL(0, false);
    callback.enqueue(name, url, rank != 0);
  }

  public final void serviceSearchCompleted(int transId, int responseCode) {
    synchronized (this) {
      // Wakes searchDevices, which may be waiting for a free slot or for every search to end.
      releaseHandle(transId);
      pendingSearches--;
      notifyAll();
    }
  }

  public final void inquiryCompleted(int discType) {
    synchronized (this) {
      try {
        // Lets discover's wait loop end and the service search begin.
        inquiring = false;
        notifyAll();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Clears the first matching slot; an id that is not stored changes nothing.
   */
  private synchronized void releaseHandle(int handle) {
    for (int i = 0; i < searchHandles.length; i++) {
      if (searchHandles[i] == handle) {
        searchHandles[i] = -1;
        return;
      }
    }
  }

  /**
   * Fills the first slot holding -1.
   */
  private synchronized void storeHandle(int handle) {
    for (int i = 0; i < searchHandles.length; i++) {
      if (searchHandles[i] == -1) {
        searchHandles[i] = handle;
        return;
      }
    }
  }
}
