#!/bin/bash
# Stand-in for the WebSphere ejbdeploy command (the app server cannot be had here), for WebsphereClient.
# Usage: ejbdeploy.sh <ear> <workingDir> <newEar> -keep : writes <newEar> from <ear> (no EJB code to generate here)
# and prints its steps.
[ $# -ge 3 ] || { echo "usage: ejbdeploy <ear> <workingDir> <newEar> [-keep]"; exit 1; }
echo "Starting workbench."
echo "Creating the project."
echo "Deploying jar eos-access-ejb"
[ -f "$1" ] || { echo "EJB deploy failed: $1 not found"; exit 1; }
mkdir -p "$2"
jar tf "$1" | sed 's/^/Reading /'
cp "$1" "$3" || { echo "EJB deploy failed"; exit 1; }
echo "Writing output file $3"
echo "Removing project."
echo "Shutting down workbench."
echo "EJB Deploy complete."
