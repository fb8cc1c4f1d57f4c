/*
 * Shows one program's details in a ProgramFragment, built from a channel plus either a full
 * program or only a program id passed as intent extras, and finishes when no fragment can be
 * built.
 */
package tv.accedo.tve.viaccessorca.activity;

import android.os.Bundle;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.fragment.program.ProgramFragment;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;

/**
 * Shows the details of a program of a channel, given either the program itself or its id.
 */
public class ProgramDetailsActivity extends AbstractBaseActivity {
	public static final String EXTRA_CHANNEL = "extra_channel";
	public static final String EXTRA_PROGRAM = "extra_program";
	public static final String EXTRA_PROGRAM_ID = "extra_program_id";
	public static final String EXTRA_FROM_EPG = "extra_from_epg";
	private static final String BUNDLE_VIDEOTYPE = "videotype";
	private boolean fromEpg;
	private String programId;
    String videoType;

	/**
	 * Runs after every resume, using fields set in onCreate, and replaces the container's fragment
	 * each time.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		ProgramFragment frag = null;

		// Channel and program use the program's own id; channel with only programId builds without
		// a program; no channel, or neither program nor id, finishes, so frag is never null at the
		// replace.
		if (channel != null && program != null) {
			frag = ProgramFragment.createInstance(channel, program, program.getId(), null, fromEpg, videoType);
		} else if (channel != null && programId != null) {
			frag = ProgramFragment.createInstance(channel, null, programId, null, fromEpg, videoType);
        }
        else if (channel == null) {
            finish();
            return;
        }else if (programId == null) {
            finish();
            return;
        }
		getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutContainer, frag).commit();
	}

	private Channel channel;
	private Program program;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_wrapper);
		channel = (Channel)getIntent().getSerializableExtra(EXTRA_CHANNEL);
		program = (Program)getIntent().getSerializableExtra(EXTRA_PROGRAM);
		programId = getIntent().getStringExtra(EXTRA_PROGRAM_ID);
		fromEpg = getIntent().getBooleanExtra(EXTRA_FROM_EPG, false);
        // Video type is read from the extras bundle under the private key, so it is null unless a
        // caller sets that key.
        videoType=getIntent().getExtras().getString(BUNDLE_VIDEOTYPE);




	}



}
