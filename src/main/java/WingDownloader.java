/*
 * Presents five buttons that let the user pick a save directory and start, stop, suspend or resume
 * a DownloadFile worker thread, while the hosting page supplies the save path and labels and is
 * told when downloads start and stop. actionPerformed dispatches on each button's component name,
 * and the suspend button's name toggles between suspend and resume so one button serves both.
 * m_workthread, m_downloadJob and m_downloading record the running job, and a start is only
 * possible while m_workthread is null. A timer on the event thread notices a worker that ended by
 * itself and calls finishJob to restore the buttons.
 */
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

public class WingDownloader extends JApplet implements ActionListener
{
	JPanel        contentPane;

	JButton       button_choose;
	JButton       button_start;
	JButton       button_stop;
	JButton       button_suspend;
	JButton       button_close;

        /**
         * Base directory handed to each new DownloadFile; starts as "/" and is replaced by the
         * page's save path or the chooser's selection.
         */
        String        m_chooser_path;
	Thread        m_workthread;
	DownloadFile  m_downloadJob;
	/**
	 * True from a successful start until stopDownload or finishJob; the timer acts only while it
	 * is set.
	 */
	boolean       m_downloading;
	Timer         m_timer;
	
	String        str_app_choosedir;
	String        str_app_start;
	String        str_app_stop;
	String        str_app_suspend;
	String        str_app_resume;
	String        str_app_close;

	@Override
	public void init() {
		try {
			createGUI();
		}
		catch (Exception e) { }
	}

	@Override
	public void destroy() {
		if (m_timer != null)
			m_timer.cancel();
	}

	private void createGUI() {
		contentPane = new JPanel(new GridBagLayout());
		contentPane.setBackground(Color.white);
		setContentPane(contentPane);

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0,5,0,0);
		button_choose = new JButton("Choose Directory");
		button_choose.addActionListener(this);
		button_choose.setName("button_choose");
		add(button_choose, c);
		
		button_start = new JButton("Start");
		button_start.addActionListener(this);
		button_start.setName("button_start");
		add(button_start, c);
        
		button_stop = new JButton("Stop");
		button_stop.addActionListener(this);
		button_stop.setName("button_stop");
		button_stop.setEnabled(false);
		add(button_stop, c);

		button_suspend = new JButton("Suspend");
		button_suspend.addActionListener(this);
		button_suspend.setName("button_suspend");
		button_suspend.setEnabled(false);
		add(button_suspend, c);

		button_close = new JButton("Close");
		button_close.addActionListener(this);
		button_close.setName("button_close");
		add(button_close, c);

	        m_chooser_path = "/";
		m_workthread = null;
		m_downloadJob = null;
		m_downloading = false;

		try {
			JSObject window = JSObject.getWindow(this);
			String savePath = (String)window.call("getSavePath");
			savePath = savePath.trim();
			// A "none" save path, in any case, keeps Start disabled until chooseFile approves a
			// directory and re-enables it.
			if (savePath.equalsIgnoreCase("none"))
				button_start.setEnabled(false);
			else 
				m_chooser_path = savePath;

			// default labels, replaced by the ones the page supplies
			str_app_choosedir = "Choose Directory";
			str_app_start = "Start";
			str_app_stop = "Stop";
			str_app_suspend = "Suspend";
			str_app_resume = "Resume";
			str_app_close = "Close";

			// Each label comes from a member of a page object; a null or empty member falls back
			// to the built-in text, and the resume label is only shown once a job is suspended.
			JSObject labelObj = (JSObject)window.eval("new getAppletLabel();");
			str_app_choosedir = (String)labelObj.getMember("str_app_choosedir");
			if (str_app_choosedir == null || str_app_choosedir.isEmpty())
				str_app_choosedir = "Choose Directory";
			button_choose.setLabel(str_app_choosedir);

			str_app_start = (String)labelObj.getMember("str_app_start");
			if (str_app_start == null || str_app_start.isEmpty())
				str_app_start    = "Start";
			button_start.setLabel(str_app_start);

			str_app_stop = (String)labelObj.getMember("str_app_stop");
			if (str_app_stop == null || str_app_stop.isEmpty())
				str_app_stop = "Stop";
			button_stop.setLabel(str_app_stop);

			str_app_suspend = (String)labelObj.getMember("str_app_suspend");
			if (str_app_suspend == null || str_app_suspend.isEmpty())
				str_app_suspend = "Suspend";
			button_suspend.setLabel(str_app_suspend);

			str_app_resume = (String)labelObj.getMember("str_app_resume");
			if (str_app_resume == null || str_app_resume.isEmpty())
				str_app_resume = "Resume";

			str_app_close = (String)labelObj.getMember("str_app_close");
			if (str_app_close == null || str_app_close.isEmpty())
				str_app_close = "Close";
			button_close.setLabel(str_app_close);

		}
		catch (Exception e) {
			// Any failure talking to the page, even after some labels were set, disables Start and
			// restores every built-in label.
			button_start.setEnabled(false);
			str_app_choosedir = "Choose Directory";
			str_app_start = "Start";
			str_app_stop = "Stop";
			str_app_suspend = "Suspend";
			str_app_resume = "Resume";
			str_app_close = "Close";
			button_choose.setLabel(str_app_choosedir);
			button_start.setLabel(str_app_start);
			button_stop.setLabel(str_app_stop);
			button_suspend.setLabel(str_app_suspend);
			button_close.setLabel(str_app_close);
		}

		m_timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				// The task runs on the timer's own thread, so the check is moved onto the Swing
				// event thread, where the buttons and these fields are otherwise changed.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (m_downloading == true) {
							// A worker that returned by itself, because the page answered "none",
							// is detected here within about half a second.
							if (m_workthread == null || (m_workthread.isAlive() == false)) {
								finishJob();
							}
						}
					}
				});
			}
		};
		m_timer.schedule(task, 500, 500);
	}

	/**
	 * Puts the buttons back to the idle state and tells the page the download stopped, without
	 * touching the thread; m_downloadJob stays set until the next start replaces it.
	 */
	public void finishJob() {
		m_workthread = null;
		m_downloading = false;
				
		button_choose.setEnabled(true);
		button_start.setEnabled(true);
		button_close.setEnabled(true);
		button_stop.setEnabled(false);
		button_suspend.setEnabled(false);
		// Restoring the name makes the next press of this button dispatch to suspendDownload
		// again.
		button_suspend.setName("button_suspend");
		button_suspend.setLabel(str_app_suspend);

		JSObject window = JSObject.getWindow(this);
                window.call("stopDownload");
	}

        public void chooseFile()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(
				JFileChooser.DIRECTORIES_ONLY);
		// Opens at the current path; cancelling leaves the path, the Start button and the page
		// unchanged.
		chooser.setCurrentDirectory(new File(m_chooser_path));
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			m_chooser_path = chooser.getSelectedFile().getPath();
			button_start.setEnabled(true);

			JSObject window = JSObject.getWindow(this);
	                window.call("setSavePath", m_chooser_path);
		}
		
	}

	public void startDownload()
	{
		try {
			// A second press while a worker exists does nothing; Start is also disabled until the
			// job ends.
			if (m_workthread == null) {
				m_downloadJob = new DownloadFile(m_chooser_path, this);
				m_workthread = new Thread(m_downloadJob);
				m_workthread.start();

				button_choose.setEnabled(false);
                                button_close.setEnabled(false);	
				button_start.setEnabled(false);
				button_stop.setEnabled(true);
				button_suspend.setEnabled(true);
				m_downloading = true;

				JSObject window = JSObject.getWindow(this);
			        window.call("startDownload");
			}
		}
		catch (Exception e) {	}
	}

	public void stopDownload()
	{
		try {
			// Acts only on a live worker; if it has already ended, the timer's call to finishJob
			// performs the reset instead.
			if (m_workthread != null && m_downloadJob != null && m_workthread.isAlive()) { 
				m_downloadJob.stopthread(m_workthread);
				m_workthread = null;
				m_downloadJob = null;
				button_choose.setEnabled(true);
				button_close.setEnabled(true);	
				button_start.setEnabled(true);
				button_stop.setEnabled(false);
				button_suspend.setEnabled(false);	
				button_suspend.setName("button_suspend");
				button_suspend.setLabel(str_app_suspend);
				m_downloading = false;

				JSObject window = JSObject.getWindow(this);
			        window.call("stopDownload");
			}
		}
		catch (Exception e) {	}
	}
		
	public void suspendDownload()
	{
		try {
			if (m_workthread != null) { 
				m_workthread.suspend();

				// Renaming the button makes its next press reach resumeDownload, and Stop stays
				// disabled while the thread is suspended.
				button_suspend.setName("button_resume");
				button_suspend.setLabel(str_app_resume);
				button_stop.setEnabled(false);	
			}
		}
		catch (Exception e) {	}
	}
	
	public void resumeDownload()
	{
		try {
			if (m_workthread != null) { 
				m_workthread.resume();

				// Reverses the renaming in suspendDownload, so the button suspends again on its
				// next press.
				button_suspend.setName("button_suspend");
				button_suspend.setLabel(str_app_suspend);
				button_stop.setEnabled(true);
			}
		}
		catch (Exception e) {	}
	}


	public void actionPerformed(ActionEvent event)
	{
		JButton button = (JButton)event.getSource();
		// Dispatch uses the component name rather than the label, because labels come from the
		// page and can be any text.
		String button_name = button.getName();

		if (button_name.equalsIgnoreCase("button_choose")) {
        		chooseFile();
		}
		else if (button_name.equalsIgnoreCase("button_start")) {
        		startDownload();
		}
		else if (button_name.equalsIgnoreCase("button_stop")) {
			stopDownload();
		}
		else if (button_name.equalsIgnoreCase("button_suspend")) {
			suspendDownload();
		}
		else if (button_name.equalsIgnoreCase("button_resume")) {
			resumeDownload();
		}
		else if (button_name.equalsIgnoreCase("button_close")) {
			try {
			    JSObject window = JSObject.getWindow(this);
			    // Only asks the page to close; Close is disabled while a download runs.
			    window.call("closeDownloadWindow");
			}
			catch (Exception e) {}
		}
	} // End of actionPerformed()

}
