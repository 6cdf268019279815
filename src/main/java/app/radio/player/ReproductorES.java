package app.radio.player;

/**
 * The player service of the ES flavour.
 */
public class ReproductorES extends RadioPlayerService {
}
