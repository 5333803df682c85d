/*
 * Publishes the DIO soft front panel under the class name Sfp and adds nothing of its own.
 */
import ex.dio.DioSfp;

public class Sfp extends DioSfp {


}
