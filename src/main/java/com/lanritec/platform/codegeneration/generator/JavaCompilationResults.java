/*
 * Holds the outcome of compiling one generated Java class: status, class name, source text,
 * compiler messages, an optional exception and two optional timings. Messages and exception are
 * exposed as Optional because the shorter constructors leave them null. The two timings are not
 * final, so they can be filled in after construction through the setters.
 */
package com.lanritec.platform.codegeneration.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

public class JavaCompilationResults
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public enum JavaCompilationStatus
	{
		SUCCESS, FAIL
	}

	private final JavaCompilationStatus mStatus;
	private final String mClassName;
	private final String mCodeString;
	private final String mMessages;
	private JavaAssemblyTime mCompilationTime;
	private JavaAssemblyTime mAssemblyTime;
	private final Throwable mException;

	public JavaCompilationResults(JavaCompilationStatus aStatus, String aClassName, String aCodeString, String aMessages, Throwable aException, JavaAssemblyTime compilationTime)
	{
		// Leaves the assembly time null; setAssemblyTime can supply it later.
		this(aStatus, aClassName, aCodeString, aMessages, aException, compilationTime, null);
	}

	public JavaCompilationResults(JavaCompilationStatus aStatus, String aClassName, String aCodeString, String aMessages, Throwable aException, JavaAssemblyTime compilationTime, JavaAssemblyTime assemblyTime)
	{
		this.mStatus = aStatus;
		this.mClassName = aClassName;
		this.mCodeString = aCodeString;
		this.mMessages = aMessages;
		this.mException = aException;
		this.mCompilationTime = compilationTime;
		this.mAssemblyTime = assemblyTime;

	}

	public JavaCompilationResults(JavaCompilationStatus aStatus, String aClassName, String aCodeString, String aMessages)
	{
		// The exception and both timings start out null.
		this(aStatus, aClassName, aCodeString, aMessages, null, null);
	}

	public boolean is(JavaCompilationStatus aStatus)
	{
		return mStatus == aStatus;
	}

    /**
     * valueOf is case-sensitive: "SUCCESS" matches, "success" throws IllegalArgumentException, and
     * null throws NullPointerException.
     */
    public boolean is(String aStatus) {
        return JavaCompilationStatus.valueOf(aStatus) == mStatus;
    }

	public String getClassName()
	{
		return mClassName;
	}

	public String getCodeString()
	{
		return mCodeString;
	}

	public Optional<String> getMessages()
	{
		return Optional.ofNullable(mMessages);
	}

	public Optional<Throwable> getException()
	{
		return Optional.ofNullable(mException);
	}

	/**
	 * Null when the object was built with the four-argument constructor and no time was set since.
	 */
	public JavaAssemblyTime getCompilationTime() {
		return mCompilationTime;
	}

	/**
	 * May return null when no assembly time was passed in or set.
	 */
	public JavaAssemblyTime getAssemblyTime() {
		return mAssemblyTime;
	}

	public void setAssemblyTime(JavaAssemblyTime aAssemblyTime) {
		this.mAssemblyTime = aAssemblyTime;
	}

	public void setCompilationTime(JavaAssemblyTime aCompilationTime) {
		this.mCompilationTime = aCompilationTime;
	}
	
}
