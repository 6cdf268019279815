package app.radio.player;

/**
 * The player service of the CL flavour.
 */
public class ReproductorCL extends RadioPlayerService {
}
