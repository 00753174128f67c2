package oblatia;

interface getAllProcess
{
	String getAll();
}
