// Stand-in for the application that the launcher wraps: prints its arguments and its update_url
// launch property, then ends. stubs/serve.sh builds it and serves it as the app "stubapp".
public class StubApp {
	public static void main(String[] args) {
		System.out.println("[StubApp] arguments: " + String.join(" ", args));
		System.out.println("[StubApp] update_url: " + dortanix.jwutils.JWSystem.getUpdateURL());
	}
}
