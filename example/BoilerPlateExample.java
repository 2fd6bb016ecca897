import org.mule.module.apikit.ApikitLogUtils;

/**
 * Prints its arguments, one a line, framed by ApikitLogUtils.getBoilerPlate.
 */
public class BoilerPlateExample {

  public static void main(String[] args) {
    System.out.println(ApikitLogUtils.getBoilerPlate(String.join("\n", args)));
  }
}
