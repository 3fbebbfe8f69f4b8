# Placeholder for the engine script realm_bootstrap.py; the stand-in engine does not run it.
