# Placeholder for the engine script lib/m2classic_native_hud.py; the stand-in engine does not run it.
