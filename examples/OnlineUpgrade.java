/*
 * Plays the part of the E审通 web app's update page: makes the DelUpdatOnline bean and calls its steps.
 * java -cp "<war>/WEB-INF/classes:<war>/WEB-INF/lib/*" examples/OnlineUpgrade.java <server URL> <client URL>
 */
import com.WellaTra.upgrade.DelUpdatOnline;

public class OnlineUpgrade {

	public static void main(String[] args) {
		String server = args[0];
		DelUpdatOnline upd = new DelUpdatOnline();
		// Only the exact string "true" means the server holds a newer version. Any other answer is
		// a message, and the run stops.
		String newer = upd.compareVersion(server, args[1]);
		System.out.println("compareVersion: " + newer + " (server " + upd.getNewVer() + ", client " + upd.getOldVer() + ")");
		if (!"true".equals(newer))
			return;
		// The package is update.jar next to the server URL. Download also answers "true" or a
		// message.
		String download = upd.download(server + "/update.jar");
		System.out.println("download: " + download);
		if (!"true".equals(download))
			return;
		// From here on, every step runs whatever the one before answered. Each result is only
		// printed.
		System.out.println("validate: " + upd.validate());
		System.out.println("upgradeDB: " + upd.upgradeDB());
		System.out.println("upgradeProgram: " + upd.upgradeProgram());
		upd.updateSystem(String.valueOf(upd.getNewVer()));
		System.out.println("updateSystem: " + upd.getNewVer());
		System.out.println("clean: " + upd.clean());
		upd.reboot();
		System.out.println("reboot");
	}
}
