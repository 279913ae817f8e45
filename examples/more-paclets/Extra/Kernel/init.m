BeginPackage["Extra`"]; EndPackage[]
