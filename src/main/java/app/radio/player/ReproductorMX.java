package app.radio.player;

/**
 * The player service of the MX flavour.
 */
public class ReproductorMX extends RadioPlayerService {
}
