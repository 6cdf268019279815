package app.radio.player;

/**
 * The player service of the PT flavour.
 */
public class ReproductorPT extends RadioPlayerService {
}
