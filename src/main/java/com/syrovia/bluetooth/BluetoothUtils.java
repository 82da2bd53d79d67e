/*
 * Classifies paired Bluetooth devices as label printers from their names alone, and maps each
 * accepted name to a connection type and print settings. NameFilter applies semicolon-separated
 * include and exclude rules. parseType first passes a name through the configured nameFilter, then
 * reads and checksums the serial after the last hyphen. That serial decides the type, and it can
 * fill a PrinterOptions with model prefix, dpi and a flag bit. findPrinters, isPrinterDevice and
 * the other public predicates all route through parseType. The LSPP whitelist and the prefix rules
 * load lazily into static maps on first use.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.app.config.AppConfig;
import com.syrovia.common.Logger;
import com.syrovia.common.SortableList;
import com.syrovia.common.StringUtils;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter.AddressType;
import com.syrovia.printer.IDzPrinter.Factory;
import com.syrovia.printer.IDzPrinter.PrinterAddress;
import com.syrovia.printer.PrinterConfigKeys;
import com.syrovia.view.ResourceUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class BluetoothUtils {

    /**
     * Mutable settings bag that parseType can fill in when a caller passes one. dpi and printWidth
     * take their defaults from AppConfig when the object is built.
     */
    public static final class PrinterOptions implements Cloneable {

        public ConnectionType type;
        /**
         * Any non-zero value counts as enabled, so a fresh object with 9999 is enabled until a
         * caller sets this to 0.
         */
        public short sizeCode = 9999;
        public short modelCode = 0;
        public String pin = "0000";
        public String modelPrefix;
        public int flags = 0;
        public int dpi = AppConfig.getInt(PrinterConfigKeys.defaultDpi, 203);
        public int printWidth = AppConfig.getInt(PrinterConfigKeys.defaultPrintWidth, 384);

        public final boolean isEnabled() {
            return sizeCode != 0;
        }

        @Override
        public final Object clone() {
            return copy();
        }

        /**
         * super.clone gives a field-by-field shallow copy. The String and enum fields are shared,
         * not duplicated. It returns null if cloning throws.
         */
        private BluetoothUtils.PrinterOptions copy() {
            try {
                return (BluetoothUtils.PrinterOptions) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private static Logger logger = Logger.getLogger("DzPrinter.BluetoothUtils");

    /**
     * The standard Serial Port Profile service UUID, used for RFCOMM socket connections.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Global name filter that parseType checks first. It is built once from the configured filter
     * string, at level 1, so it auto-accepts only the -D serial form and not the -O form.
     */
    private static BluetoothUtils.NameFilter nameFilter = new BluetoothUtils.NameFilter(AppConfig.getString(PrinterConfigKeys.printerNameFilter, null), 1);

    /**
     * Indexed by the fifth serial digit modulo 5 in parseType. For example, digit 2 or 7 gives
     * 203.
     */
    private static int[] dpiValues = new int[] { 360, 180, 203, 300, 600 };

    /**
     * Normalized names from the lsppPrinters resource. Null means not loaded yet.
     */
    private static HashMap<String, Boolean> whitelist = null;

    /**
     * Prefix rules from printerNameRules. The value true means include and false means exclude.
     * Null means not loaded yet.
     */
    private static HashMap<String, Boolean> nameRules = null;

    /**
     * Set while loading when any include rule exists. matchesNameRule then rejects prefixes that
     * are not listed.
     */
    private static boolean hasIncludeRule = false;

    /**
     * Name filter built from a string such as "+ABC;-XYZ;Q.*". A leading '-' excludes, while '+'
     * or no sign includes. An entry containing any regex metacharacter becomes a compiled Pattern
     * instead of a literal.
     */
    static final class NameFilter {

        /**
         * Suffixes like -D followed by digits, letters and two digits are accepted outright when
         * level is above 0.
         */
        private static Pattern dualPattern = Pattern.compile(".*-D[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$");

        private static Pattern omniPattern = Pattern.compile(".*-O[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$");

        private List<String> includes = new ArrayList();

        private List<String> excludes = new ArrayList();

        private List<Pattern> includePatterns = new ArrayList();

        private List<Pattern> excludePatterns = new ArrayList();

        /**
         * Level 0 applies only the explicit rules. Level 1 also accepts the -D serial form, and
         * level 2 or higher also accepts the -O form.
         */
        private int level;

        NameFilter(String filter) {
            this(filter, 2);
        }

        NameFilter(String filter, int level) {
            this.level = level;
            // A null or empty filter yields no rules, so accepts returns true for every non-empty
            // name.
            String[] filters = StringUtils.split(filter, ';');
            if (filters != null && filters.length > 0) {
                for (String s : filters) {
                    String entry = StringUtils.nonNull(s).trim();
                    if (!TextUtils.isEmpty(entry)) {
                        boolean include = true;
                        // Only '+' and '-' are stripped. Any other first character keeps the entry
                        // whole as an include. An entry that is just a sign is skipped.
                        switch(entry.charAt(0)) {
                            case '+':
                                entry = entry.substring(1).trim();
                                if (entry.isEmpty()) {
                                    continue;
                                }
                                break;
                            case '-':
                                entry = entry.substring(1).trim();
                                if (entry.isEmpty()) {
                                    continue;
                                }
                                include = false;
                        }
                        // Entries containing regex characters are treated as patterns
                        if (StringUtils.indexOfAny(entry, "()[]{},^$\\/*?") >= 0) {
                            // An entry that fails to compile as a regex is dropped entirely. It is
                            // not kept as a literal either.
                            try {
                                (include ? this.includePatterns : this.excludePatterns).add(Pattern.compile(entry));
                                continue;
                            } catch (Throwable e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        (include ? this.includes : this.excludes).add(entry);
                    }
                }
            }
        }

        /**
         * Evaluation order is serial-pattern shortcuts first, then literal excludes, pattern
         * excludes, literal includes and pattern includes. The first hit decides, so an exclude
         * beats a matching include. Each rule is tried on both the name with its last hyphen
         * suffix removed and the full name. For example, the rule "ABC" matches "ABC-1234".
         */
        final boolean accepts(String name) {
            if (TextUtils.isEmpty(name)) {
                return false;
            } else {
                // This shortcut runs before the excludes, so a name in serial form is accepted
                // even if an exclude rule lists it.
                if (this.level > 0) {
                    if (name.indexOf("-D") > 0 && dualPattern.matcher(name).matches()) {
                        return true;
                    }
                    if (this.level >= 2 && name.indexOf("-O") > 0 && omniPattern.matcher(name).matches()) {
                        return true;
                    }
                }
                String strippedName = BluetoothUtils.stripSuffix(name);
                for (String rule : this.excludes) {
                    if (StringUtils.isEqual(rule, strippedName)) {
                        return false;
                    }
                    if (StringUtils.isEqual(rule, name)) {
                        return false;
                    }
                }
                for (Pattern p : this.excludePatterns) {
                    if (p.matcher(strippedName).matches()) {
                        return false;
                    }
                    if (p.matcher(name).matches()) {
                        return false;
                    }
                }
                for (String rule : this.includes) {
                    if (StringUtils.isEqual(rule, strippedName)) {
                        return true;
                    }
                    if (StringUtils.isEqual(rule, name)) {
                        return true;
                    }
                }
                for (Pattern p : this.includePatterns) {
                    if (p.matcher(strippedName).matches()) {
                        return true;
                    }
                    if (p.matcher(name).matches()) {
                        return true;
                    }
                }
                // A name that matches no rule is accepted only when the filter has no include
                // rules at all.
                return this.includes.isEmpty() && this.includePatterns.isEmpty();
            }
        }
    }

    public static enum ConnectionType {

        None, LSPP, SPP, BLE, Dual
    }

    /**
     * Requires the device name to pass both the global type check and the caller's filter at level
     * 2.
     */
    public static boolean isAllowedDevice(BluetoothDevice device, String filter) {
        return typeOfDevice(device) == ConnectionType.None ? false : new BluetoothUtils.NameFilter(filter).accepts(device.getName());
    }

    public static boolean isAllowedName(String name, String filter) {
        return parseType(name, true, null) == ConnectionType.None ? false : new BluetoothUtils.NameFilter(filter).accepts(name);
    }

    /**
     * Paired devices first pass isPrinterDevice, which uses the global nameFilter and the serial
     * check. They then pass the caller's filter at the given level. The result holds normalized
     * addresses and is ordered by AddressComparator. The list is empty when nothing is paired or
     * nothing qualifies.
     */
    public static List<PrinterAddress> findPrinters(String filter, int level) {
        SortableList<PrinterAddress> printers = new SortableList();
        Set<BluetoothDevice> pairedDevices = bondedDevices();
        Set<BluetoothDevice> printerDevices = new HashSet();
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                if (isPrinterDevice(device)) {
                    printerDevices.add(device);
                }
            }
        }
        if (printerDevices.isEmpty()) {
            return printers;
        } else {
            BluetoothUtils.NameFilter nf = new BluetoothUtils.NameFilter(filter, level);
            for (BluetoothDevice device : printerDevices) {
                String name = device.getName();
                if (nf.accepts(name)) {
                    printers.add(new PrinterAddress(name, formatAddress(device), addressTypeForName(name)));
                }
            }
            printers.sortBy(new AddressComparator());
            return printers;
        }
    }

    /**
     * Returns an empty set when there is no adapter or the call throws, so callers need not handle
     * exceptions. It can still return whatever null getBondedDevices gives, which is why
     * findPrinters checks for null.
     */
    private static Set<BluetoothDevice> bondedDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return adapter.getBondedDevices();
            }
        } catch (Throwable e) {
            logger.d("BluetoothUtils.getBondedDevices() failed for %s", e.toString());
        }
        return new HashSet();
    }

    public static BluetoothDevice getRemoteDevice(String address) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && !TextUtils.isEmpty(address) ? remoteDeviceOf(adapter, address) : null;
        } catch (Throwable e) {
            logger.d("BluetoothUtils.getRemoteDevice(%s) failed for %s", address, e.toString());
            return null;
        }
    }

    /**
     * Returns null instead of throwing for a null adapter, an empty address, or an address the
     * adapter rejects as invalid.
     */
    public static BluetoothDevice remoteDeviceOf(BluetoothAdapter adapter, String address) {
        try {
            return adapter != null && !TextUtils.isEmpty(address) ? adapter.getRemoteDevice(address) : null;
        } catch (Throwable e) {
            logger.d("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address, e.toString());
            return null;
        }
    }

    public static String getDeviceName(String address) {
        return deviceNameOf(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * Returns an empty string when the device cannot be resolved or the lookup throws.
     */
    private static String deviceNameOf(BluetoothAdapter adapter, String address) {
        try {
            BluetoothDevice device = remoteDeviceOf(adapter, address);
            return device == null ? "" : device.getName();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns null for a null device or when reading the address throws. Otherwise the address
     * passes through StringUtils.normalize.
     */
    public static String formatAddress(BluetoothDevice device) {
        if (device == null) {
            return null;
        } else {
            try {
                return StringUtils.normalize(device.getAddress());
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Classic and unknown device types both fall to SPP. Only LE and dual-mode devices get their
     * own types.
     */
    public static AddressType addressTypeOf(BluetoothDevice device) {
        if (device == null) {
            return null;
        } else {
            switch(device.getType()) {
                case BluetoothDevice.DEVICE_TYPE_LE:
                    return AddressType.BLE;
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    return AddressType.DUAL;
                default:
                    return AddressType.SPP;
            }
        }
    }

    /**
     * Both LSPP and SPP names map to the SPP address type. A name parseType rejects gives null.
     */
    private static AddressType addressTypeForName(String name) {
        switch(parseType(name, true, null)) {
            case LSPP:
            case SPP:
                return AddressType.SPP;
            case BLE:
                return AddressType.BLE;
            case Dual:
                return AddressType.DUAL;
            default:
                return null;
        }
    }

    /**
     * Uses the raw getAddress string, not formatAddress, and derives the address type from the
     * name rather than from device.getType.
     */
    public static PrinterAddress toPrinterAddress(BluetoothDevice device) {
        return typeOfDevice(device) == ConnectionType.None ? null : new PrinterAddress(device.getName(), device.getAddress(), addressTypeForName(device.getName()));
    }

    public static int getBondState(String address) {
        return bondStateOf(BluetoothAdapter.getDefaultAdapter(), address);
    }

    /**
     * Reports BOND_NONE when the device cannot be resolved or the query throws, so callers cannot
     * tell "not bonded" from "not found".
     */
    private static int bondStateOf(BluetoothAdapter adapter, String address) {
        try {
            BluetoothDevice device = remoteDeviceOf(adapter, address);
            return device == null ? BluetoothDevice.BOND_NONE : device.getBondState();
        } catch (Throwable e) {
            return BluetoothDevice.BOND_NONE;
        }
    }

    /**
     * Calls createBond through reflection. Returns false on any failure, including a null device
     * or a non-boolean result.
     */
    public static boolean createBond(BluetoothDevice device) {
        try {
            Method createBondMethod = device.getClass().getMethod("createBond");
            return (Boolean) createBondMethod.invoke(device);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Encodes the PIN as UTF-8 bytes. A null pin throws inside the try and yields false.
     */
    public static boolean setPin(BluetoothDevice device, String pin) {
        try {
            return setPinBytes(device, pin.getBytes("UTF-8"));
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Looks up setPin(byte[]) reflectively on the runtime class and returns its boolean result.
     * Any lookup or invocation failure gives false.
     */
    private static boolean setPinBytes(BluetoothDevice device, byte[] pinBytes) {
        try {
            Method setPinMethod = device.getClass().getMethod("setPin", byte[].class);
            return (Boolean) setPinMethod.invoke(device, pinBytes);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each close is in its own try block. A failure on one stream still lets the other stream and
     * the socket close.
     */
    public static void closeSocket(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.getInputStream().close();
            } catch (Throwable e) {
            }
            try {
                socket.getOutputStream().close();
            } catch (Throwable e) {
            }
            try {
                socket.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Cancels only while a discovery is running. Errors are printed and not rethrown.
     */
    public static void cancelDiscovery() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 45 is the char code of '-'. The last hyphen and everything after it are cut, so "ABC-D12345"
     * becomes "ABC". A name with no hyphen, or whose only hyphen is at index 0, comes back
     * unchanged.
     */
    public static String stripSuffix(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        } else {
            int i = name.lastIndexOf(45);
            return i > 0 ? name.substring(0, i) : name;
        }
    }

    private static ConnectionType typeOfDevice(BluetoothDevice device) {
        if (device == null) {
            return ConnectionType.None;
        } else {
            return device == null ? ConnectionType.None : parseType(device.getName(), true, null);
        }
    }

    public static ConnectionType typeOfName(String printerName) {
        return parseType(printerName, true, null);
    }

    /**
     * Same as typeOfName, but also writes type, model prefix, dpi and the 4096 flag into po when
     * the serial parses.
     */
    public static ConnectionType resolveType(String printerName, BluetoothUtils.PrinterOptions po) {
        return parseType(printerName, true, po);
    }

    /**
     * The strict argument is not read. Names the global filter rejects give None. A whitelisted
     * LSPP name gives LSPP. Otherwise the text after the last hyphen, which must be longer than 8
     * characters, is matched against the serial format and checksummed. Every mismatch hands off
     * to FallbackTypeResolver.resolve, and a null po is allowed throughout.
     */
    private static ConnectionType parseType(String name, boolean strict, BluetoothUtils.PrinterOptions po) {
        if (!nameFilter.accepts(name)) {
            return ConnectionType.None;
        } else if (DzPrinter.isLsppEnabled() && isInWhitelist(name) && matchesNameRule("")) {
            return ConnectionType.LSPP;
        } else {
            int i = name.lastIndexOf(45);
            // The condition i + 8 < length means the key after the hyphen has at least 8
            // characters. For example, "X-" followed by 8 characters qualifies.
            if (i > 0 && i + 8 < name.length()) {
                String key = name.substring(i + 1);
                // The serial is up to two capital letters, 4 or 5 digits, 2 or 3 letters or
                // digits, and 2 digits.
                if (!Pattern.matches("^[A-Z]{0,2}[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$", key)) {
                    return FallbackTypeResolver.resolve(key, po);
                } else {
                    // This is computed before the prefix is removed, so it is true only for a
                    // serial with no letter prefix.
                    boolean all_digits = TextUtils.isDigitsOnly(key);
                    String prefix = "";
                    int csv = 0;
                    // If the second character is a letter, the format makes the first one a letter
                    // too, giving a two-letter prefix. That prefix seeds the sum with 11 and 13
                    // times its char codes. A single leading letter seeds it with 17 times its
                    // code.
                    if (!Character.isDigit(key.charAt(1))) {
                        prefix = key.substring(0, 2);
                        key = key.substring(2);
                        csv = csv + 11 * prefix.charAt(0) + 13 * prefix.charAt(1);
                    } else if (!Character.isDigit(key.charAt(0))) {
                        prefix = key.substring(0, 1);
                        key = key.substring(1);
                        csv += 17 * prefix.charAt(0);
                    }
                    // After the prefix is removed, at least 8 characters must remain and the
                    // prefix must pass matchesNameRule.
                    if (key.length() >= 8 && matchesNameRule(prefix)) {
                        // Verify the check character at position 3 against a weighted sum of the serial
                        if (!all_digits || key.length() >= 9 || key.charAt(3) != '0') {
                            // Positions 0, 1 and 2 are weighted 2, 3 and 5. Position 3 holds the
                            // check character and is skipped. From position 4 on, even indexes are
                            // weighted 7 and odd ones 9. Digit-only keys use digit values, and
                            // mixed keys use char codes. For example, "12345678" sums to
                            // 2+6+15+35+54+49+72 = 233.
                            if (all_digits) {
                                csv = csv + ((key.charAt(0) - '0') << 1) + (key.charAt(1) - '0') * 3 + (key.charAt(2) - '0') * 5;
                                int t = 4;
                                while (t < key.length()) {
                                    csv += (key.charAt(t) - '0') * (((t & 1) == 0 ? 7 : 9));
                                    t++;
                                }
                            } else {
                                csv = csv + (key.charAt(0) << 1) + key.charAt(1) * 3 + key.charAt(2) * 5;
                                int t = 4;
                                while (t < key.length()) {
                                    csv += key.charAt(t) * (((t & 1) == 0 ? 7 : 9));
                                    t++;
                                }
                            }
                            // The sum modulo 10 selects a character from the fixed ten-character
                            // table, which must equal key character 3. In the example, 233 gives
                            // index 3, compared against '4'.
                            if ("5682904137".charAt(csv % 10) != key.charAt(3)) {
                                return FallbackTypeResolver.resolve(key, po);
                            }
                        }
                        ConnectionType result;
                        // Key characters 1 and 2, read as a number and divided by 20, choose the
                        // type. 0 to 19 gives SPP, 20 to 39 gives Dual, 40 to 59 gives BLE, and
                        // anything higher goes to the fallback. In "12345678", "23" gives Dual.
                        switch(Integer.parseInt(key.substring(1, 3)) / 20) {
                            case 0:
                                result = ConnectionType.SPP;
                                break;
                            case 1:
                                result = ConnectionType.Dual;
                                break;
                            case 2:
                                result = ConnectionType.BLE;
                                break;
                            default:
                                return FallbackTypeResolver.resolve(key, po);
                        }
                        // po is written only after a type is decided, so a failed parse leaves it
                        // untouched.
                        if (po != null) {
                            if (key.length() >= 9 && Character.isDigit(key.charAt(4))) {
                                int mi = key.charAt(4) - '0';
                                // -4097 is ~4096, so this clears bit 4096 for digits 0 to 4 and
                                // sets it for 5 to 9.
                                po.flags = mi < 5 ? po.flags & -4097 : po.flags | 4096;
                                po.dpi = dpiValues[mi % 5];
                            } else {
                                // Keys shorter than 9 characters, or with a non-digit at position
                                // 4, clear the bit. They get 203 dpi when there is no prefix and
                                // 300 when there is one.
                                po.flags &= -4097;
                                if (TextUtils.isEmpty(prefix)) {
                                    po.dpi = 203;
                                } else {
                                    po.dpi = 300;
                                }
                            }
                            po.type = result;
                            po.modelPrefix = prefix;
                        }
                        return result;
                    } else {
                        return FallbackTypeResolver.resolve(key, po);
                    }
                }
            } else {
                return FallbackTypeResolver.resolve(name, po);
            }
        }
    }

    /**
     * On the first call, builds the normalized name set from the lsppPrinters resource. The map is
     * assigned only after it is complete, so readers never see a partial set.
     */
    private static boolean isInWhitelist(String name) {
        if (whitelist == null) {
            synchronized (BluetoothUtils.class) {
                HashMap<String, Boolean> list = new HashMap();
                String text = ResourceUtils.getString(PrinterConfigKeys.lsppPrinters);
                String[] lines = StringUtils.splitItems(text);
                if (lines != null) {
                    for (String line : lines) {
                        line = StringUtils.nonNull(line).trim();
                        if (!TextUtils.isEmpty(line)) {
                            list.put(StringUtils.normalize(line), true);
                        }
                    }
                }
                whitelist = list;
            }
        }
        return whitelist.containsKey(StringUtils.normalize(name));
    }

    /**
     * When no rules are configured, every prefix passes. Otherwise an empty prefix fails, and "D"
     * and "O" always pass.
     */
    private static boolean matchesNameRule(String prefix) {
        if (nameRules == null) {
            loadNameRules(ResourceUtils.getString(PrinterConfigKeys.printerNameRules));
        }
        if (nameRules.isEmpty()) {
            return true;
        } else if (TextUtils.isEmpty(prefix)) {
            return false;
        } else if ("D".equals(prefix)) {
            return true;
        } else if ("O".equals(prefix)) {
            return true;
        } else {
            // A listed prefix follows its own sign. An unlisted one passes only when there are no
            // include rules, so the rules act as a blacklist until any include appears.
            return nameRules.containsKey(prefix) ? nameRules.get(prefix) : !hasIncludeRule;
        }
    }

    /**
     * A line without a sign counts as an include, as does '+'. Only '-' marks an exclusion.
     * The rules load once: a caller that finds them loaded leaves them, so hasIncludeRule is
     * never reset while they are in use.
     */
    private static synchronized void loadNameRules(String rules) {
        if (nameRules != null) return;
        HashMap<String, Boolean> list = new HashMap();
        // Reset here because it is accumulated during this one load pass.
        hasIncludeRule = false;
        String[] lines = StringUtils.splitItems(rules);
        if (lines != null) {
            for (String line : lines) {
                // Each line is normalized before its sign is read, so a sign is looked for in the
                // normalized text.
                line = StringUtils.normalize(StringUtils.nonNull(line).trim());
                if (!TextUtils.isEmpty(line)) {
                    switch(line.charAt(0)) {
                        case '+':
                            line = line.substring(1).trim();
                            if (!TextUtils.isEmpty(line)) {
                                list.put(line, true);
                                hasIncludeRule = true;
                            }
                            break;
                        case '-':
                            line = line.substring(1).trim();
                            if (!TextUtils.isEmpty(line)) {
                                list.put(line, false);
                            }
                            break;
                        default:
                            list.put(line, true);
                            hasIncludeRule = true;
                    }
                }
            }
        }
        // Published last, so matchesNameRule never sees a half-built map.
        nameRules = list;
    }

    /**
     * A null device, a filtered name or an unparseable name all give false.
     */
    public static boolean isPrinterDevice(BluetoothDevice device) {
        return typeOfDevice(device) != ConnectionType.None;
    }

    public static boolean isPrinterName(String name) {
        return parseType(name, true, null) != ConnectionType.None;
    }

    /**
     * Searches Factory.getAllPrinters. A name containing ':' (char code 58) after its first
     * character is compared case-insensitively with MAC addresses. Otherwise the name is split
     * into items and tried in order against each shown name, with or without its hyphen suffix.
     * The first item that matches anything wins, and null means no match.
     */
    public static PrinterAddress findPrinterByName(String name) {
        List<PrinterAddress> printers = Factory.getAllPrinters();
        if (printers != null && !TextUtils.isEmpty(name)) {
            PrinterAddress result = null;
            if (name.indexOf(58) > 0) {
                for (PrinterAddress pa : printers) {
                    if (name.equalsIgnoreCase(pa.macAddress)) {
                        result = pa;
                        break;
                    }
                }
            } else {
                // The result == null guard keeps later items from replacing a match found by an
                // earlier one.
                for (String s : StringUtils.splitItems(name)) {
                    if (result == null && !TextUtils.isEmpty(s)) {
                        for (PrinterAddress pa : printers) {
                            if (s.equalsIgnoreCase(pa.shownName) || s.equalsIgnoreCase(stripSuffix(pa.shownName))) {
                                result = pa;
                                break;
                            }
                        }
                    }
                }
            }
            return result;
        } else {
            return null;
        }
    }
}
