/**
 * Versions the package for bnd; the last part comes from the build property.
 */
@Version("1.0.0.${build}")
package fr.teldaro.license;

import aQute.bnd.annotation.Version;
