package app.radio.player;

/**
 * The player service of the BR flavour.
 */
public class ReproductorBR extends RadioPlayerService {
}
