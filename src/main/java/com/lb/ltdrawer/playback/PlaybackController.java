package com.lb.ltdrawer.playback;

import com.lb.beans.ObservableArrayList;
import com.lb.ltdrawer.suit.WiFiSuitModel;
import com.lb.ltdrawer.timeline.FrameTimeline;
import com.lb.ltdrawer.timeline.TimelineController;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;

/**
 * Plays every timeline together, each on its linked suit (playback/playback.fxml).
 */
public class PlaybackController {

	private ObservableArrayList<TimelineController> timelines = new ObservableArrayList<>();
	private List<FrameTimeline> playing = new ArrayList<>();

	public ObservableArrayList<TimelineController> timelinesProperty() { return timelines; }

	@FXML
	private void onPlay(ActionEvent event) {
		// Stops and drops the timelines of an earlier Play, so Play again restarts rather than
		// running two at once.
		onStop(event);
		for (TimelineController timeline : timelines)
		{
			FrameTimeline frameTimeline = new FrameTimeline();
			// Each image goes to the suit linked at that moment, if any; its sync thread draws it.
			frameTimeline.currentImageProperty().addListener((o,oldv,newv)->{
				// The link is read at each image, so a suit linked or unlinked during playback
				// gets or stops getting the next frame.
				WiFiSuitModel suit = timeline.suitProperty().get();
				if (suit != null)
					suit.imageProperty().set(newv);
			});
			frameTimeline.setFrames(timeline.framesProperty());
			playing.add(frameTimeline);
		}
		// All timelines are built first and started in a second loop, so they start as close
		// together as possible.
		for (FrameTimeline frameTimeline : playing)
			frameTimeline.start();
	}

	@FXML
	private void onStop(ActionEvent event) {
		for (FrameTimeline frameTimeline : playing)
			frameTimeline.stop();
		playing.clear();
	}
}
