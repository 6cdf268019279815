package app.radio.player;

/**
 * The player service of the CO flavour.
 */
public class ReproductorCO extends RadioPlayerService {
}
