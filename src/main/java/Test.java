/**
 * Prints one fixed marker line to standard output, then exits.
 */
public class Test {
	public static void main(String[] args) {
		System.out.println("....test....");
	}
}
