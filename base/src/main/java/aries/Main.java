/*
 * Prints a fixed banner line, then the implementation and specification versions recorded for the
 * aries package, then one Created-By and Build-Time line for each META-INF/MANIFEST.MF the class
 * loader can see. A manifest that fails to read is skipped silently, so the output can be shorter
 * but the program does not stop.
 */
package aries;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Main {

	private static final String CREATED_BY = "Created-By";
	private static final String BUILD_TIME = "Build-Time";

	public static void main(String[] args) throws IOException {
		Main main = new Main();
		main.printBuildInformation();
	}

	private void printBuildInformation() throws IOException {
		System.out.println("Jennifer5");

		// A null result means the version lines are left out entirely rather than printed as null.
		Package implPackage = Package.getPackage("aries");

		StringBuilder sb = new StringBuilder();
		if(implPackage != null) {
			sb.append("\tAgent Implementation Version : ").append(implPackage.getImplementationVersion());
			sb.append("\r\n").append("\tAgent Specification Version : ").append(implPackage.getSpecificationVersion());
		}

		// getResources returns every matching manifest on the class path, not only this jar's, so
		// several Created-By lines can appear; a missing attribute prints as null.
		Enumeration<URL> resources = Main.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (resources.hasMoreElements()) {
			try {
				Manifest manifest = new Manifest(resources.nextElement().openStream());
				Attributes mainAttributes = manifest.getMainAttributes();
				sb.append( "\r\n").append("\tCreated-By : ").append(mainAttributes.getValue(CREATED_BY));
				sb.append(" (Build-Time : ").append(mainAttributes.getValue(BUILD_TIME)).append(")");
			}
			catch (IOException e) {
			}
		}
		System.out.println(sb);
	}
}
