/*
 * Stores a timed sequence of profile names and time entries and saves or loads it as JSON with
 * Gson. The observable lists are transient, so they are copied into plain export lists before
 * saving and rebuilt from those lists after loading. Manager runs the sequence. On start it
 * disables editing, loads each named profile from its save file and turns each time entry into
 * seconds. A background thread then loads each profile on the JavaFX thread in turn and sleeps for
 * that profile's seconds, until stop clears the flag.
 */
package me.renvelix.myrichpresence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.io.IOUtils;

public class RPCProgram {
	
	/**
	 * Gson skips transient fields; profiles is filled only by loadProfiles and is keyed by profile
	 * name.
	 */
	transient ObservableList<String> profileNames = FXCollections.observableArrayList();
	transient Map<String, RPCProfile> profiles = new HashMap<String, RPCProfile>();
	transient ObservableList<String> seconds = FXCollections.observableArrayList();
	
	private List<String> profileNamesExport;
	private List<String> secondsExport;
	
	public RPCProgram() {
	
	}
	
	public static RPCProgram loadFromJSON(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			Gson gson = new Gson();
			RPCProgram program = gson.fromJson(new InputStreamReader(in), RPCProgram.class);
			// Gson fills only the export lists, so the observable lists the GUI binds to are
			// rebuilt from them here.
			program.profileNames = FXCollections.observableArrayList(program.profileNamesExport);
			program.seconds = FXCollections.observableArrayList(program.secondsExport);
			return program;
		}
	}
	
	public void saveToJSON(File file, boolean prettyPrint) throws IOException {
		if(!file.exists()) file.createNewFile();
		
		// The views are taken just before writing so the export fields hold the current list
		// contents.
		this.profileNamesExport = profileNames.subList(0, profileNames.size());
		this.secondsExport = seconds.subList(0, seconds.size());
		
		try (OutputStream os = new FileOutputStream(file)) {
			GsonBuilder builder = new GsonBuilder();
			if (prettyPrint)
				builder.setPrettyPrinting();
			// Because the other fields are transient, toJson writes only the two export lists.
			IOUtils.write(builder.create().toJson(this).getBytes(), os);
		}
	}
	
	public void loadProfiles() {
		for(String p : profileNames) {
			// Names already loaded are kept, so only new names are read; a name whose file fails
			// to load is logged and stays absent from the map.
			if(profiles.containsKey(p)) continue;
			try {
				profiles.put(p, RPCProfile.loadFromJSON(Static.getSaveFile(p)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static class Manager {
				
		Gui gui;
		RPCProgram currentProgram;
		boolean isRunning = false;
		Thread updateThread;
		List<Integer> parsedSeconds = new ArrayList<Integer>();
		int curProfile;
		
		public Manager(Gui gui) {
			this.gui = gui;
		}
		
		/**
		 * While running, every editing control is disabled and only the stop button is enabled.
		 */
		void updateButtons() {
			gui.bt_addProgramProfile.setDisable(isRunning);
			gui.bt_rmProgramProfile.setDisable(isRunning);
			gui.bt_clrProgramProfile.setDisable(isRunning);
			gui.bt_startProgram.setDisable(isRunning);
			gui.bt_stopProgram.setDisable(!isRunning);
			gui.lv_profiles.setDisable(isRunning);
			gui.lv_times.setDisable(isRunning);
			gui.pane_general.setDisable(isRunning);
		}
		
		public void start() {
			if(isRunning) return;
			isRunning = true;
			updateButtons();
			
			currentProgram = gui.currentProgram;
			currentProgram.loadProfiles();
			
			parsedSeconds.clear();
			
			// extracts the number in front of the "s" suffix of each time entry
			currentProgram.seconds.forEach(s -> {
				// For example, "15s" yields 15 through the lookahead, while an entry with no
				// digits before an "s" adds nothing.
				Pattern p = Pattern.compile("\\d+(?=s)"); 
				Matcher m = p.matcher(s);
				if(m.find()) parsedSeconds.add(Integer.parseInt(m.group()));
			});
			Platform.runLater(() -> {
				System.out.println(currentProgram.profiles.size());
				System.out.println(currentProgram.profileNames.size());
				System.out.println(parsedSeconds.size());
			});
			
			curProfile = 0;
			
			updateThread = new Thread(() -> {
				while(isRunning) {
					try {
						Platform.runLater(() -> {
							gui.lv_profiles.getSelectionModel().select(curProfile);
							// a profile removed since it was added keeps the current one
							gui.loadRPCProfile(currentProgram.profiles.getOrDefault(currentProgram.profileNames.get(curProfile), gui.currentProfile));
						});
						// With seconds [5, 10] the first profile shows for 5000 ms and the second
						// for 10000 ms, then the loop wraps to the first.
						Thread.sleep(parsedSeconds.get(curProfile) * 1000);
					} catch (InterruptedException e) {
						
					} catch (Exception e) {
						e.printStackTrace();
						// Any other failure, such as an index past the end of the lists, ends the
						// program run and gives the buttons back.
						isRunning = false;
						Platform.runLater(this::updateButtons);
					}
					curProfile++;
					// The wrap is bounded by the parsed seconds count, not by the number of
					// profile names.
					if(curProfile >= parsedSeconds.size()) curProfile = 0; 
				}
			});
			updateThread.start();
		}
		
		public void stop() {
			if(!isRunning) return;
			isRunning = false;
			// The interrupt ends the current sleep early, so the loop rechecks isRunning and
			// exits.
			updateThread.interrupt();
			updateButtons();
		}
		
	}
	
}
