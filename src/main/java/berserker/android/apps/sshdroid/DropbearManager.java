/*
 * Installs and runs the dropbear SSH server. It unpacks the binary zip that matches the CPU ABI
 * from the app assets, creates missing RSA and DSS host keys with dropbearkey, builds a command
 * line from preferences, and starts or kills the process. A version file records the unpacked
 * package, and a number below minVersion triggers a new unpack. isReady and installSafely share
 * stateLock; fileLock guards authorized_keys together with AuthorizedKeys.
 */
package berserker.android.apps.sshdroid;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import berserker.android.corelib.AndroidUtils;
import berserker.android.corelib.CommandResult;
import berserker.android.corelib.CpuAbi;
import berserker.android.corelib.SdkVersion;
import berserker.android.corelib.ShellCommand;
import berserker.android.corelib.ShellFactory;
import berserker.android.servicelib.ServiceBase;
import berserker.util.FileUtils;
import berserker.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DropbearManager extends ServiceBase {

	/**
	 * AuthorizedKeys holds this around its loads and saves of the authorized_keys file.
	 */
	public static final Object fileLock = new Object();
	private static final Object stateLock = new Object();
	/**
	 * Written to the version file after a successful unpack. Raising it makes needsUpgrade true on
	 * existing installs and forces a fresh unpack.
	 */
	private static final Integer minVersion = Integer.valueOf(44);
	/**
	 * The 64 salt characters that generateSalt draws from.
	 */
	private static final String SALT_CHARS = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom saltRandom = new SecureRandom();

	private Context context = null;
	private String dataDir = null;
	private SshKeyFile rsaKey = null;
	private SshKeyFile dssKey = null;
	private String lastError = null;
	private Preferences settings = null;

	private DropbearManager(Context ctx, Preferences settings) {
		super();
		this.context = ctx;
		this.settings = settings;
		this.dataDir = getDropbearPath(ServiceStatus.getPackage());
		// Host key files sit beside the binaries in the dropbear data directory.
		this.rsaKey = new SshKeyFile(KeyType.RSA, StringUtils.joinPath(dataDir, "dropbear.key.rsa"));
		this.dssKey = new SshKeyFile(KeyType.DSS, StringUtils.joinPath(dataDir, "dropbear.key.dss"));
	}

	/**
	 * args is appended after one space with no quoting, e.g. "kill 1234".
	 */
	public CommandResult runBusyboxCommand(String args) {
		return settings.getServerShell().execute(getBusyboxPath() + " " + args);
	}

	/**
	 * Creates the key only when its file is missing, so existing host keys survive reinstalls. On
	 * failure lastError becomes the resource message, then ": ", then the command's error text.
	 */
	private boolean ensureKey(SshKeyFile key, int errNo) {
		if (!key.fileExists()) {
			final CommandResult result = key.runGenerateCommand(getDropbearKeyPath());
			if (!result.isSuccess()) {
				lastError = context.getString(errNo) + ": " + result.getError();
				return false;
			}
		}
		return true;
	}

	private boolean prepareInstall() {
		clearError();
		// Order matters: extraction supplies dropbearkey, and the && chain stops at the first
		// failure, leaving that step's lastError.
		return extractFromAssets()
				&& ensureKey(rsaKey, R.string.errors_cannot_generate_rsa)
				&& ensureKey(dssKey, R.string.errors_cannot_generate_dss);
	}

	/**
	 * A password that is blank after trimming throws ConfigException. The salt is "$1$" plus 8
	 * random characters, e.g. "$1$aB3./xYz". The hash is wrapped in single quotes so that a shell
	 * passes its '$' characters literally.
	 */
	private String buildPasswordArg() throws ConfigException {
		final String pass = ((String) settings.getRealPassword().getValue()).trim();
		if (StringUtils.isEmpty(pass)) {
			throw new ConfigException(context
					.getString(R.string.errors_invalid_password));
		}
		return "'" + CryptLib.crypt(pass, "$1$" + generateSalt(8)) + "'";
	}

	/**
	 * Each character is a SecureRandom index into the 64 SALT_CHARS, so every position is uniform
	 * over that set.
	 */
	private static String generateSalt(int length) {
		final StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(SALT_CHARS.charAt(saltRandom.nextInt(SALT_CHARS.length())));
		}
		return sb.toString();
	}

	public static DropbearManager create(Context context, Preferences settings) {
		return new DropbearManager(context, settings);
	}

	/**
	 * Layout under the app data path: home, home/.ssh and home/.bin, plus a dropbear directory for
	 * binaries, keys, log and pid file.
	 */
	public static String getFilesDir(Package pkg) {
		return AndroidUtils.getAppDataPath(pkg);
	}

	public static String getHomeDir(Package pkg) {
		return StringUtils.joinPath(getFilesDir(pkg), "home");
	}

	public static String getSshDir(Package pkg) {
		return StringUtils.joinPath(getHomeDir(pkg), ".ssh");
	}

	public static String getBinDir(Package pkg) {
		return StringUtils.joinPath(getHomeDir(pkg), ".bin");
	}

	public static String getDropbearPath(Package pkg) {
		return StringUtils.joinPath(getFilesDir(pkg), "dropbear");
	}

	/**
	 * Returns false early if the data directory, .ssh directory or log file can't be made. When
	 * the version is current nothing is unpacked. Otherwise it extracts the zip, makes the
	 * binaries executable, links the busybox applets into .bin and writes the version. An
	 * exception leaves the result false, with its message in lastError.
	 */
	private boolean extractPackage(Package pkg, AssetManager assets) {
		boolean result = false;
		InputStream pkgStream = null;
		ZipInputStream zis = null;
		clearError();
		if (ensureDataDir() && ensureSshDir() && ensureLogFile()) {
			if (!needsUpgrade()) {
				result = true;
			} else {
				prepare(true);
				try {
					String pkgFile;
					final CpuAbi abi = SdkVersion.getCpuAbi();
					// 64-bit ABIs reuse the 32-bit package of their family. Any other ABI throws,
					// and the catch below handles it.
					switch (abi) {
					case arm:
						pkgFile = "armeabi.zip";
						break;
					case arm_v7a:
					case arm64_v8a:
						pkgFile = "armeabi-v7a.zip";
						break;
					case mips:
					case mips64:
						pkgFile = "mips.zip";
						break;
					case x86:
					case x86_64:
						pkgFile = "x86.zip";
						break;
					default:
						throw new Exception("Unsupported CPU abi '"
								+ SdkVersion.getCpuAbiName() + "'");
					}
					Log.d("SSHDroid",
							"extracting package file '" + pkgFile + "'");
					pkgStream = assets.open("packages/" + pkgFile);
					String outFile;
					final byte[] buf = new byte[1024];
					final boolean hasPie = SdkVersion.supportsPie();
					zis = new ZipInputStream(pkgStream);
					ZipEntry entry;
					while ((entry = zis.getNextEntry()) != null) {
						outFile = entry.getName();
						// keep only the binary variant matching the device's PIE support
						if (outFile.endsWith(".pie") || outFile.endsWith(".nopie")) {
							// With PIE support "dropbear.pie" is written as "dropbear" and
							// "dropbear.nopie" is skipped. Names without either suffix are copied
							// unchanged.
							if (hasPie != outFile.endsWith(".pie"))
								continue;
							outFile = FileUtils.removeExtension(outFile);
						}
						StringUtils.copyStreamToFile(zis, StringUtils.joinPath(dataDir, outFile), buf);
					}
					final ShellCommand cmd = ShellFactory.create();
					// Mode 755 makes each listed binary executable for its owner, group and
					// others.
					cmd.execute("chmod 755 " + dataDir
							+ "/dropbear");
					cmd.execute("chmod 755 " + dataDir
							+ "/dropbeard");
					cmd.execute("chmod 755 " + dataDir
							+ "/dropbearconvert");
					cmd.execute("chmod 755 " + dataDir
							+ "/dropbearkey");
					cmd.execute("chmod 755 " + dataDir
							+ "/sftp-server");
					cmd.execute("chmod 755 " + dataDir
							+ "/scp");
					cmd.execute("chmod 755 " + dataDir
							+ "/ssh");
					cmd.execute("chmod 755 " + dataDir
							+ "/busybox");
					cmd.execute("chmod 755 " + dataDir
							+ "/rsync");
					final String busyboxPath = StringUtils.joinPath(dataDir, "busybox");
					final String binDir = getBinDir(pkg);
					// The bin directory is deleted and recreated, then busybox --install -s fills
					// it with symlinks to busybox, one per applet.
					FileUtils.deleteTree(binDir);
					FileUtils.makeDirs(binDir);
					cmd.execute(busyboxPath + " --install -s " + binDir);
					// Written last, so a failure at any earlier step keeps needsUpgrade true and
					// the next install redoes the whole unpack.
					FileUtils.writeFile(getVersionFile(), minVersion.toString() + "\n");
					result = true;
				} catch (Exception e) {
					Log.e("SSHDroid", e.toString());
					lastError = e.getMessage();
				} finally {
					StringUtils.closeQuietly(zis);
					StringUtils.closeQuietly(pkgStream);
				}
			}
		}
		return result;
	}

	/**
	 * A missing, unreadable or non-numeric version file counts as 0. So "43" gives true and "44"
	 * gives false.
	 */
	private boolean needsUpgrade() {
		int currVersion = 0;
		try {
			final String s = FileUtils.readFile(getVersionFile());
			currVersion = Integer.parseInt(s.trim());
		} catch (Exception e) {

		}
		return (currVersion < minVersion.intValue());
	}

	/**
	 * Uses the same ABI grouping as the zip choice. The default name is for other ABIs, where
	 * extraction throws before the file is ever written.
	 */
	public String getVersionFile() {
		String name;
		switch (SdkVersion.getCpuAbi()) {
		case arm:
			name = "package-arm.version";
			break;
		case arm_v7a:
		case arm64_v8a:
			name = "package-armv7a.version";
			break;
		case mips:
		case mips64:
			name = "package-mips.version";
			break;
		case x86:
		case x86_64:
			name = "package-x86.version";
			break;
		default:
			name = "package.version";
			break;
		}
		name = StringUtils.joinPath(dataDir, name);
		return name;
	}

	private boolean ensureDataDir() {
		final File fDataDir = new File(dataDir);
		return fDataDir.exists() || (fDataDir.mkdirs());
	}

	private boolean ensureSshDir() {
		final File fSshDir = new File(getSshDir(ServiceStatus.getPackage()));
		return fSshDir.exists() || (fSshDir.mkdirs());
	}

	/**
	 * An IOException from createNewFile gives false, which stops extractPackage.
	 */
	private boolean ensureLogFile() {
		boolean result = false;
		try {
			final File fLog = new File(getLogFile());
			result = fLog.exists() || (fLog.createNewFile());
		} catch (IOException e) {

		}
		return result;
	}

	private boolean extractFromAssets() {
		return extractPackage(ServiceStatus.getPackage(), context.getAssets()); // extract files from assets directory
	}

	private void clearError() {
		lastError = null;
	}

	public String getBannerFile() {
		return StringUtils.joinPath(dataDir, "dropbear.banner");
	}

	public String getLogFile() {
		return StringUtils.joinPath(dataDir, "log");
	}

	public String getPidFile() {
		return StringUtils.joinPath(dataDir, "dropbear.pid");
	}

	public String getAuthorizedKeysFile() {
		return StringUtils.joinPath(getSshDir(ServiceStatus.getPackage()), "authorized_keys");
	}

	public String getBusyboxPath() {
		return StringUtils.joinPath(dataDir, "busybox");
	}

	public String getServerPath() {
		return StringUtils.joinPath(dataDir, "dropbear");
	}

	public String getDropbearKeyPath() {
		return StringUtils.joinPath(dataDir, "dropbearkey");
	}

	public String getDropbearConvertPath() {
		return StringUtils.joinPath(dataDir, "dropbearconvert");
	}

	/**
	 * Leaves an empty file in place instead of deleting it.
	 */
	public void clearAuthorizedKeys() throws IOException {
		FileUtils.writeFile(getAuthorizedKeysFile(), "");
	}

	public boolean prepare(boolean reset) {
		return true;
	}

	public boolean reload(boolean reset) {
		return prepare(reset);
	}

	/**
	 * Ready only when the unpacked package is current and both host key files exist.
	 */
	private boolean checkReady() {
		return !needsUpgrade() && rsaKey.fileExists() && dssKey.fileExists();
	}

	public String getLastError() {
		return lastError;
	}

	public void cleanup() {
		deleteFile(getPidFile());
		deleteFile(getLogFile());
	}

	public CommandResult startServer(ArrayList cmdLine) {
		clearError();
		prepare(false);
		return startProcess(settings.getServerShell(), getServerPath(), cmdLine, "/dev/null", getLogFile());
	}

	/**
	 * Kills the pid from the pid file, then always runs killall on dropbeard. Returns the first
	 * kill's success, or true when there was no pid; the killall result is not used.
	 */
	public boolean stop() {
		CommandResult result = null;
		final Integer pid = getPid();
		if (pid != null) {
			result = runBusyboxCommand("kill " + pid);
		}
		runBusyboxCommand("killall dropbeard");
		return (result != null) ? result.isSuccess() : (pid == null);
	}

	public boolean isRunning() {
		return isProcessRunning("dropbeard");
	}

	/**
	 * Null when the pid file is empty; read failures and non-numeric text are logged and also give
	 * null.
	 */
	@Override
	protected Integer getPid() {
		Integer result = null;
		try {
			final String s = FileUtils.readFile(getPidFile()).trim();
			if (!StringUtils.isEmpty(s)) {
				result = Integer.valueOf(s);
			}
		} catch (Exception e) {
			Log.e("SSHDroid", e.getMessage());
		}
		return result;
	}

	public boolean isReady() {
		synchronized (stateLock) {
			return checkReady();
		}
	}

	/**
	 * Runs the whole extract and key sequence under stateLock, so two starts cannot unpack at once
	 * and isReady waits for a running install.
	 */
	public boolean installSafely() {
		synchronized (stateLock) {
			return prepareInstall();
		}
	}

	/**
	 * Validates while building, so a bad setting throws ConfigException before any process starts.
	 * Password or keys must be enabled. The port must lie between minPort and 65535, where minPort
	 * is 1 for root and 1025 otherwise. For a non-root user, 22 gets the port-22 message and 80
	 * the range message naming 1025; root accepts 22. Non-numeric text throws
	 * NumberFormatException instead.
	 */
	public ArrayList buildCommandArgs() throws ConfigException {
		final ArrayList result = new ArrayList();
		Integer port;
		int minPort;
		final boolean isRoot = settings.isRootServiceEnabled();
		final boolean usePassword = (Boolean) settings.getEnablePassword().getValue();
		final boolean useKeys = (Boolean) settings.getEnableAuthorizedKeys().getValue();
		result
				.add("-H");
		result
				.add((String) settings.getHomeDirectory().getValue());
		if ((!usePassword) && (!useKeys)) {
			throw new ConfigException(context
					.getString(R.string.errors_invalid_authentication_method));
		}
		if (usePassword) {
			result.add("-Y");
			result.add(buildPasswordArg());
		} else {
			result.add("-s"); // disable password login
		}
		if (!useKeys) {
			result.add("-S");
		}
		minPort = (isRoot) ? 1 : 1025;
		final String s = (String) settings.getPort().getValue();
		if (StringUtils.isEmpty(s)) {
			throw new ConfigException(context.getString(
					R.string.errors_invalid_port_range, Integer.valueOf(minPort)));
		}
		port = Integer.valueOf(s);
		if ((port.intValue() < minPort) || (port.intValue() > 65535)) {
			if (port.intValue() == 22) {
				throw new ConfigException(context
						.getString(R.string.errors_invalid_port_22));
			}
			throw new ConfigException(context.getString(
					R.string.errors_invalid_port_range, Integer.valueOf(minPort)));
		}
		result.add("-p");
		result.add(port.toString());
		result.add("-r"); // rsa key
		result.add(rsaKey.getPath());
		result.add("-d"); // dss key
		result.add(dssKey.getPath());
		result.add("-P"); // pidfile
		result.add(getPidFile());
		result.add("-U");
		result.add("-E"); // log
		result.add("-F"); // foreground
		result.add("-a"); // allow remote connections
		// The banner, the verbose flag and the shell are added only when enabled or non-empty.
		if ((Boolean) settings.getEnableLoginBanner().getValue()) {
			result.add("-b"); // login banner
			result.add(getBannerFile());
		}
		if ((Boolean) settings.getEnableVerboseLog().getValue()) {
			result.add("-v");
		}
		final String shell = (String) settings.getUserShell().getValue();
		if (!StringUtils.isEmpty(shell)) {
			result.add("-1"); // default command when request a pty session
			result.add(shell);
		}
		return result;
	}

}
