/*
 * Stand-in for the ADempiere Swing client's start, which no registry serves. It does what the
 * client does after login, no more: it points ADempiere's DB at the database and fills the login
 * context from the settings (launcher.properties, each overridable with -D<name>=<value>), then
 * opens the FormPanel class named on the command line in a FormFrame, or runs the named SvrProcess;
 * for any other class (the plug-in's Test* mains, which open a panel in a plain frame) it runs main.
 * Before that it starts the replacement for the outside services (ReplacementServer) and points
 * the plug-in's service settings at it and at this database, unless a setting is given with -D.
 *
 *   host.Launcher <form, process or main class>
 */
package host;

import java.awt.Dimension;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.compiere.apps.AEnv;
import org.compiere.apps.form.FormFrame;
import org.compiere.apps.form.FormPanel;
import org.compiere.db.CConnection;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class Launcher
{
	private static ReplacementServer replacement;

	/** The settings: launcher.properties, with -D overrides. */
	public static Properties settings() throws Exception
	{
		final Properties settings = new Properties();
		try (InputStream in = Launcher.class.getResourceAsStream("/launcher.properties"))
		{
			settings.load(in);
		}
		for (String name : settings.stringPropertyNames())
			settings.setProperty(name, System.getProperty(name, settings.getProperty(name)));
		return settings;
	}

	/** Points ADempiere's DB at the database and logs in: the client's part before a form opens. */
	public static void connect() throws Exception
	{
		final Properties s = settings();
		DB.setDBTarget(CConnection.get("PostgreSQL", s.getProperty("db.host"), Integer.parseInt(s.getProperty("db.port")),
				s.getProperty("db.name"), s.getProperty("db.user"), s.getProperty("db.password")));
		if (!DB.isConnected())
			throw new IllegalStateException("No database connection: " + s.getProperty("db.host") + ":" + s.getProperty("db.port") + "/" + s.getProperty("db.name"));
		for (String name : new String[] {"AD_Client_ID", "AD_Org_ID", "AD_Role_ID", "AD_User_ID"})
			Env.setContext(Env.getCtx(), "#" + name, Integer.parseInt(s.getProperty(name)));
	}

	/**
	 * Starts the replacement for the outside services (once) and points every service setting
	 * that is not given with -D at it; the fixed-address databases' settings point at this database.
	 */
	public static synchronized ReplacementServer useReplacement() throws Exception
	{
		if (replacement != null)
			return replacement;
		final Properties s = settings();
		final ReplacementServer server = ReplacementServer.start();
		final String base = server.baseUrl();
		final String db = s.getProperty("db.host") + ":" + s.getProperty("db.port");
		final String[][] services = {
				{"admp.directions.url", base + "/maps/api/directions/json"},
				{"admp.directions.secure.url", base + "/maps/api/directions/json"},
				{"admp.geocoder.url", base + "/maps/api/geocode/json"},
				{"admp.nominatim.url", base + "/reverse"},
				{"admp.currency.url", base + "/p24/accountorder?oper=prp&exchange&PUREXML&coursid=5"},
				{"admp.flow.db.url", "jdbc:postgresql://" + db + "/" + s.getProperty("db.name")},
				{"admp.flow.db.password", s.getProperty("db.password")},
				{"admp.vehselection.db", db},
				{"admp.vehselection.db.password", s.getProperty("db.password")}};
		for (String[] service : services)
			if (System.getProperty(service[0]) == null)
				System.setProperty(service[0], service[1]);
		replacement = server;
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("usage: host.Launcher <FormPanel, SvrProcess or main class>");
			System.exit(2);
		}
		connect();
		useReplacement();
		final Class<?> named = Class.forName(args[0]);
		if (!FormPanel.class.isAssignableFrom(named) && !SvrProcess.class.isAssignableFrom(named))
		{
			named.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			return;
		}
		final Object started = named.getDeclaredConstructor().newInstance();
		if (started instanceof SvrProcess)
		{
			// The server's process engine first loads the process from the application dictionary,
			// which is not rebuilt here; what it then does with the process is prepare and doIt.
			final Method prepare = SvrProcess.class.getDeclaredMethod("prepare");
			final Method doIt = SvrProcess.class.getDeclaredMethod("doIt");
			prepare.setAccessible(true);
			doIt.setAccessible(true);
			prepare.invoke(started);
			System.out.println("OK: " + doIt.invoke(started));
			System.exit(0);
		}
		// The client calls init off the event thread (forms may wait on it), then shows the frame.
		final FormFrame frame = new FormFrame();
		frame.openForm((FormPanel) started, Env.createWindowNo(frame));
		SwingUtilities.invokeLater(() -> {
			if (frame.getSize().equals(new Dimension()))
				frame.pack();
			AEnv.showCenterScreen(frame);
		});
	}
}
