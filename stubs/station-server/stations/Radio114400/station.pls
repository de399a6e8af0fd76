[playlist]
NumberOfEntries=2
File1=stream1.wav
Title1=Radio114400 Stream 1
Length1=-1
File2=stream2.wav
Title2=Radio114400 Stream 2
Length2=-1
Version=2
