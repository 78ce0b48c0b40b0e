/*
 * Answers questions about the running Android build: API level checks and the device's primary CPU
 * ABI, mapped to a CpuAbi constant.
 */
package berserker.android.corelib;

import android.os.Build;

public class SdkVersion{

	public static boolean isAtLeast(final int sdk){
		
		// For example on API 16, isAtLeast(16) is true and isAtLeast(21) is false.
		return Build.VERSION.SDK_INT >= sdk;
	}
	
	/**
	 * Position independent executables are supported from Jelly Bean (16) on, and required from 21.
	 */
	public static boolean supportsPie(){
		
		return isAtLeast(Build.VERSION_CODES.JELLY_BEAN);
	}
	
	public static String getCpuAbiName(){
		
		// Build.CPU_ABI names the primary ABI only.
		return Build.CPU_ABI;
	}
	
	/**
	 * Null for an ABI name that has no package.
	 */
	public static CpuAbi getCpuAbi(){
		
		final String name = getCpuAbiName();
		// The names are compared exactly; for example "armeabi-v7a" gives arm_v7a.
		if ("armeabi".equals(name)){
			return CpuAbi.arm;
		} else if ("armeabi-v7a".equals(name)){
			return CpuAbi.arm_v7a;
		} else if ("arm64-v8a".equals(name)){
			return CpuAbi.arm64_v8a;
		} else if ("mips".equals(name)){
			return CpuAbi.mips;
		} else if ("mips64".equals(name)){
			return CpuAbi.mips64;
		} else if ("x86".equals(name)){
			return CpuAbi.x86;
		} else if ("x86_64".equals(name)){
			return CpuAbi.x86_64;
		}
		return null;
	}
}
