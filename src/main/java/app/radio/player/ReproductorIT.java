package app.radio.player;

/**
 * The player service of the IT flavour.
 */
public class ReproductorIT extends RadioPlayerService {
}
