/*
 * Carries one stats capture as a key-value map plus a PTP flag and two PTP longs, and moves it
 * across Android Parcels. writeToParcel writes the flag, the two longs and a pair count, then
 * key/value strings, with collections and maps flattened to JSON text and numbers to their string
 * form; a Nodes list is sent as its first element under Node. The Parcel constructor reads the
 * same order back, keeping only Node (rebuilt as a Label plus a Reports list of Type/Label/Value
 * maps), CPUUsage as a Double and the three local time keys as Longs. Both constructors finish
 * through configure, which sets all four fields.
 */
package com.ixverix.javautilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsCaptureReport implements Parcelable {
	private static final String TAG = "SQ-StatCapReport";

	/**
	 * Nodes appears only on the write side, where its first element is renamed to Node; the reader
	 * recognizes Node and never Nodes.
	 */
	public static final String NODES_KEY = "Nodes",
			REPORTS_KEY = "Reports",
			INDEX_KEY = "Index",
			LABEL_KEY = "Label",
			TYPE_KEY = "Type",
			VALUE_KEY = "Value",
			SNAPSHOTS_KEY = "Snapshots",
			TIMESTAMPS_KEY = "Timestamps",
			LOCAL_TIMESTAMP_KEY = "LocalTimestamp",
			LOCAL_TIME_SECONDS_KEY = "LocalTimeSeconds",
			LOCAL_TIME_MICROSECONDS_KEY = "LocalTimeMicroseconds",
			CPU_USAGE_KEY = "CPUUsage",
			NODE_KEY = "Node";


	/**
	 * Holds Numbers and, under Node or Nodes, nested maps and lists; the caller's map is stored by
	 * reference.
	 */
	private HashMap<String, Object> report;
	private boolean hasPTP;
	private long ptpDrift, ptpTransitTime;

	/**
	 * Unparceling goes through this creator, which calls the Parcel constructor.
	 */
	public static final Creator<StatsCaptureReport> CREATOR = new Creator<StatsCaptureReport>() {
		@Override
		public StatsCaptureReport createFromParcel(Parcel in) {
			return new StatsCaptureReport(in);
		}

		@Override
		public StatsCaptureReport[] newArray(int size) {
			return new StatsCaptureReport[size];
		}
	};

	public StatsCaptureReport(Parcel parcel) {
		HashMap<String, Object> report = new HashMap<>();
		boolean hasPTP = false;
		long ptpDrift = 0,
				ptpTransitTime = 0;

		// A null parcel gives an empty report with no PTP values.
		if(parcel == null) {
			this.configure(report, hasPTP, ptpDrift, ptpTransitTime);
			return;
		}

		try {
			// Read order must match writeToParcel: flag byte, drift, transit time, pair count,
			// then key and value strings.
			hasPTP = parcel.readByte() != 0;
			ptpDrift = parcel.readLong();
			ptpTransitTime = parcel.readLong();
			int size = parcel.readInt(), index;
			for(index = 0; index != size; index++) {
				try {
					String key = parcel.readString(),
							value = parcel.readString();

					if (key == null || value == null) {
						continue;
					}

					// The writer sends empty strings for null entries, null keys and unsupported
					// values, so these pairs are skipped.
					if (key.isEmpty() || value.isEmpty()) {
						continue;
					}

					JSONObject jsonObject = null;
					Number number = null;

					// Node carries a JSON object of the shape writeToParcel produced from a node
					// map.
					if (key.equals(NODE_KEY)) {
						jsonObject = new JSONObject(value);
					} else {
						if (key.equals(CPU_USAGE_KEY)) {
							// CPUUsage is the only key read as a Double; non-numeric text throws
							// and drops the pair.
							number = Double.parseDouble(value);
						}

						if (number == null) {
							if (key.equals(LOCAL_TIMESTAMP_KEY)) {
								// The time keys must hold integral text. A value such as "12.5"
								// throws NumberFormatException, which drops that pair.
								number = Long.parseLong(value);
							}
						}

						if (number == null) {
							if (key.equals(LOCAL_TIME_SECONDS_KEY)) {
								number = Long.parseLong(value);
							}
						}

						if (number == null) {
							if (key.equals(LOCAL_TIME_MICROSECONDS_KEY)) {
								number = Long.parseLong(value);
							}
						}
					}

					// Any key other than Node, CPUUsage and the three local time keys is dropped
					// here.
					if(number == null && jsonObject == null) {
						continue;
					}

					if(jsonObject != null) {
						final HashMap<String, Object> map = new HashMap<>();
						final ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
						// A missing Reports array or Label, or an element that is not an object,
						// throws JSONException and drops that pair.
						final JSONArray jsonArray = jsonObject.getJSONArray(REPORTS_KEY);
						map.put(LABEL_KEY, jsonObject.getString(LABEL_KEY));

						if (jsonArray != null) {
							int indexArray;
							for (indexArray = 0; indexArray != jsonArray.length(); indexArray++) {
								final JSONObject jsonArrayObject = jsonArray.getJSONObject(indexArray);
								if(jsonArrayObject != null) {
									final HashMap<String, Object> arrayMap = new HashMap<>();
									arrayMap.put(TYPE_KEY, jsonArrayObject.getString(TYPE_KEY));
									arrayMap.put(LABEL_KEY, jsonArrayObject.getString(LABEL_KEY));
									// Value is kept as a Double, while Type and Label are kept as
									// Strings.
									arrayMap.put(VALUE_KEY, jsonArrayObject.getDouble(VALUE_KEY));
									arrayList.add(arrayMap);
								}
							}
						}

						map.put(REPORTS_KEY, arrayList);
						report.put(key, map);
					} else {
						report.put(key, number);
					}
				} catch (Exception exception) {
					// Both strings of the bad pair are already read, so reading goes on with the next
					// pair and the parcel stays aligned.
					exception.printStackTrace();
				}
			}
		} catch(Exception exception) {
			// Whatever was read before the failure stays in the report, and configure still runs.
			exception.printStackTrace();
		}

		this.configure(report, hasPTP, ptpDrift, ptpTransitTime);
	}

	public StatsCaptureReport(HashMap<String, Object> report, boolean hasPTP, long ptpDrift, long ptpTransitTime) {
		this.configure(report, hasPTP, ptpDrift, ptpTransitTime);
	}

	@Override
	public String toString() {
		// One name=value line each for the flag (1 or 0) and the two longs, then the map as JSON.
		String string = "";
		string += "hasPTP=" + (this.hasPTP ? "1" : "0") + "\n";
		string += "ptpDrift=" + this.ptpDrift + "\n";
		string += "ptpTransitTime=" + this.ptpTransitTime + "\n";

		if(this.report != null){
			string += JSONObject.wrap(this.report).toString() + "\n";
		}

		return string;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (this.hasPTP ? 1 : 0));
		dest.writeLong(this.ptpDrift);
		dest.writeLong(this.ptpTransitTime);

		HashMap<String, Object> report = null;
		try {
			if(this.report != null) {
				// The shallow clone lets Nodes be swapped for Node without changing this.report;
				// nested lists and maps stay shared.
				report = (HashMap<String, Object>) this.report.clone();
				if (report.containsKey(NODES_KEY)) {
					final ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) report.get(NODES_KEY);
					if(arrayList != null && !arrayList.isEmpty()) {
						report.remove(NODES_KEY);
						report.put(NODE_KEY, arrayList.get(0)); // Get the first node in the list only.
					}
				}
			}
		} catch(Exception exception) {
			// Any exception here, such as a Nodes value that is not an ArrayList, results in a
			// zero count and no pairs.
			report = null;
			exception.printStackTrace();
		}

		if(report == null) {
			dest.writeInt(0);
		} else {
			final Set<Map.Entry<String, Object>> entries = report.entrySet();
			if(entries == null) {
				dest.writeInt(0);
			} else {
				final Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
				if(iterator == null) {
					dest.writeInt(0);
				} else {
					// The count equals the number of entries, and each entry writes exactly two
					// strings, so the reader's loop stays aligned.
					dest.writeInt(entries.size());
					while (iterator.hasNext()) {
						Map.Entry<String, Object> entry = iterator.next();
						if(entry == null) {
							// Two empty strings keep the pair count right; the reader skips them.
							dest.writeString("");
							dest.writeString("");
						} else {
							String key = entry.getKey();
							Object value = entry.getValue();

							if(key == null) {
								dest.writeString("");
							} else {
								dest.writeString(key);
							}

							if(value == null) {
								dest.writeString("");
							} else {
								if(value instanceof Collection || value instanceof Map) {
									// Maps and collections become JSON text, which the reader
									// parses only under Node.
									dest.writeString(JSONObject.wrap(value).toString());
								} else if(value instanceof Number) {
									dest.writeString(value.toString());
								} else {
									// Other value types still fill their slot, as an empty string
									// that the reader drops.
									dest.writeString("");
								}
							}
						}
					}
				}
			}
		}
	}

	private void configure(HashMap<String, Object> report, boolean hasPTP, long ptpDrift, long ptpTransitTime) {
		// The map is stored as given, not copied.
		this.report = report;
		this.hasPTP = hasPTP;
		this.ptpDrift = ptpDrift;
		this.ptpTransitTime = ptpTransitTime;
	}

	public boolean getHasPTP() {
		return this.hasPTP;
	}

	public long getPTPDrift() {
		return this.ptpDrift;
	}

	public long getPTPTransitTime() {
		return this.ptpTransitTime;
	}

	public HashMap<String, Object> getReport() {
		// Returns the live map, so the caller's changes show in later parceling and toString.
		return this.report;
	}
}
