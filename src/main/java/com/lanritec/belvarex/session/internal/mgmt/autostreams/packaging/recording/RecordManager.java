/*
 * Keeps, for each Recorder kind of the package runtime, a list recorder in which packagers note
 * components as a package is built. The runtime later reads each recorder's records to package
 * those components, and clears them between packages. Records are maps of strings, kept once each
 * in arrival order.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.recording;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.packaging.IRecordManager;
import com.lanritec.belvarex.priv.runtime.packaging.IRecorder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one recorder per kind of component (report definitions, paragraphs, messages) that the
 * packagers note while a package is built, so that PackageRuntime can package them afterwards.
 */
public class RecordManager implements IRecordManager {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * An EnumMap holding exactly one recorder per Recorder constant, filled in the constructor.
	 */
	private final Map<IPackageRuntime.Recorder, IRecorder<Map<String, String>, List<Map<String, String>>>> recorders = new EnumMap<>(IPackageRuntime.Recorder.class);

	public RecordManager() {
		// Every kind gets its recorder up front, so getRecorder returns null only for a null kind.
		for (IPackageRuntime.Recorder kind : IPackageRuntime.Recorder.values()) {
			recorders.put(kind, new ListRecorder());
		}
	}

	/**
	 * Returns the live recorder, not a copy; records build up across callers until clear is
	 * called.
	 */
	public IRecorder<Map<String, String>, List<Map<String, String>>> getRecorder(IPackageRuntime.Recorder recorderType) {
		return recorders.get(recorderType);
	}

	@Override
	public IRecorder getParagraphRecorder() {
		return getRecorder(IPackageRuntime.Recorder.PARAGRAPH);
	}

	@Override
	public IRecorder getReportDefinitionRecorder() {
		return getRecorder(IPackageRuntime.Recorder.REPORT_DEFINITION);
	}

	@Override
	public IRecorder getMessageRecorder() {
		return getRecorder(IPackageRuntime.Recorder.MESSAGE);
	}

	/**
	 * Keeps the records in the order they came; a record equal to one already kept is not added
	 * again, so a component referenced twice is packaged once.
	 */
	static class ListRecorder implements IRecorder<Map<String, String>, List<Map<String, String>>> {

		private final List<Map<String, String>> records = new ArrayList<>();

		@Override
		public void record(Map<String, String> value) {
			// contains compares whole maps by value, so two separately built maps with the same
			// entries count as one record; null is ignored. The check scans the list, so each
			// record costs time linear in the records kept.
			if (value != null && !records.contains(value)) {
				records.add(value);
			}
		}

		@Override
		public void clear() {
			records.clear();
		}

		@Override
		public List<Map<String, String>> getRecords() {
			// The internal list is returned as is, so a caller sees later records and loses its
			// contents on clear.
			return records;
		}
	}
}
