/*
 * CPU architectures for which a separate bundled package can exist.
 */
package berserker.android.corelib;

/**
 * The CPU instruction sets a bundled package can be built for.
 */
public enum CpuAbi{
	
	arm,
	
	arm_v7a,
	
	arm64_v8a,
	
	mips,
	
	mips64,
	
	x86,
	
	x86_64;
}
