package app.radio.player;

/**
 * The player service of the AR flavour.
 */
public class ReproductorAR extends RadioPlayerService {
}
